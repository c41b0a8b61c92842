package com.prireren.util.xml;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This class is an entity resolver that provides an empty string
 * content for any entities that are resolved.
 */
final class EmptyEntityResolver implements EntityResolver
{
	/**
	 * Resolve an entity.
	 * 
	 * @param pid a public entity identifier
	 * @param sid a system entity identifier
	 * @return an input source
	 */
  public final InputSource resolveEntity(String pid, String sid)
  {
    // takeDebugQuota returns the static count before decrementing, so at most 99 of these messages
    // print per JVM.
    if (XmlDocuments.takeDebugQuota() > 0)
    {
      System.err.println("resolveEntity(" + pid + "," + sid + "): ignored!");
    }

    // An empty reader makes the entity expand to nothing instead of being fetched.
    return new InputSource(new StringReader(""));
  }
}
