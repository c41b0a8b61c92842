package com.prireren.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *  This static tool class provides some functionality regarding DOM-loading.<br>
 *  Normally DTDs will be resolved. By default DTDs will not be suppressed.<br>
 *  <br><strong><code>!! !! !! IMPORTANT !! !! !!</code></strong><br>
 *  a DocumentBuilderFactory specified with setFactory(..) will be used only once
 */
public class DomLoader {

  /**
   * Static and shared by all callers; getDocumentBuilder clears it after one use.
   */
  private static String docFactory = null;
  private static boolean suppressDTD = false;

  /**
   * Shared by every builder of the JVM; after 99 ignored entities, further ones are no longer
   * reported.
   */
  private static int nwarnings = 99;

  protected DomLoader() {
  }

  /**
   * installs a new dom factory (once only)
   * @param factory    the factory class specifier
   */
  public static void setFactory(String factory) {
    docFactory = factory;
  }

  /**
   * indicates whether or not DTDs are to be loaded
   * @param suppressDTD    true is dtds are *not* to be loaded, false otherwise
   */
  public static void setSuppressDTD(boolean suppressDTD) {
    DomLoader.suppressDTD = suppressDTD;
  }

  /**
   *  @param init      the stream providing the xml to be loaded into a dom, if null
   *                   the name specifies the dom
   *  @param systemId  the system id identifying the dom
   *  @param dtdResolver  the dtd may not be suppressed when this isn't null
   */
  public static Document load(
      InputStream init,
      String systemId,
      EntityResolver dtdResolver)
    throws DomException
  {
    try
    {
      // Without a stream nothing is parsed; an empty document is returned.
      if (init == null)
      {
        return create(systemId);
      }
      DocumentBuilder builder = getDocumentBuilder(systemId, dtdResolver);
      // systemId is the base for relative references and may be null.
      return builder.parse(init, systemId);
    }
    catch (Throwable tt)
    {
      // Any Throwable, configuration errors included, becomes a DomException with this message;
      // handle always throws here, so null is never returned.
      DomException.handle(tt, DomLoader.class, "InputStream does not contain well-formed XML", null);
      return null;
    }
  }

  /**
   * loads from an input stream
   */
  public static Document load(InputStream init)
    throws DomException
  {
    return load(init, null, null);
  }

  /**
   * re-instantiates an empty xml-DOM without contents
   * @param systemId      the system id identifying the dom
   */
  public static Document create(String systemId)
    throws DomException
  {
    try
    {
      DocumentBuilder builder = getDocumentBuilder(systemId, null);
      return builder.newDocument();
    }
    catch (Throwable tt)
    {
      DomException.handle(tt, DomLoader.class, "Failed to create empty XML dom", null);
      return null;
    }
  }

  public static Document create()
    throws DomException
  {
    return create(null);
  }

  /**
   * creates a standard tree result with the indicated system id
   * @param systemId  the system id of te result to be created
   */
  public static javax.xml.transform.Result createResult(String systemId)
    throws DomException
  {
    DOMResult result = new DOMResult(DomLoader.create(systemId));
    if (systemId != null)
    { result.setSystemId(systemId);
    }
    return result;
  }

  /**
   * creates a stream result with the indicated system id
   * @param systemId    the system id to be used for the resulting output/stream
   * @param writable   the stream to be written into
   * @param encoding   the encoding to be used, if null systems default
   */
  public static javax.xml.transform.Result createResult(
      String systemId,
      OutputStream writable,
      String encoding)
  {
    StreamResult result = null;
    // An unsupported encoding falls back to the raw stream, so the transformer's own output
    // encoding applies.
    if (encoding != null)
    {
      try
      { // see if there is an encoding
        result = new StreamResult(new OutputStreamWriter(writable, encoding));
      }
      catch (UnsupportedEncodingException ex)
      { result = null;
      }
    }
    if (result == null)
    { // maybe there is a default encoding
      result = new StreamResult(writable);
    }
    if (systemId != null)
    { result.setSystemId(systemId);
    }
    return result;
  }

  private static EntityResolver createSuppressingDTDResolver() {
    // suppress DTD resolution:
    return new EntityResolver()  {
      public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException, IOException
      { boolean ignore = true;
        // ignore is always true, so every external entity or DTD reads as empty text and null is
        // never returned.
        if (ignore)
        { if (nwarnings-- > 0)
          { System.err.println("resolveEntity("+publicId+","+systemId+"): ignored!");
          }
          return new InputSource(new StringReader(""));
        }
        return null;
      }
    };
  }

  protected static DocumentBuilder getDocumentBuilder(
      String systemId,
      EntityResolver dtdResolver)
    throws FactoryConfigurationError, ParserConfigurationException
  {
    // The factory name goes into a JVM-wide system property that stays set after docFactory is
    // cleared, so later builders and other code keep using it.
    if (docFactory != null)
    {
      System.setProperty(
          "javax.xml.parsers.DocumentBuilderFactory",
          docFactory);
    }
    docFactory = null;
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    dbf.setValidating(false);
    try {
      // Attribute known only to Xerces-based factories; others throw IllegalArgumentException,
      // which is ignored.
      dbf.setAttribute("http://apache.org/xml/features/allow-java-encodings", Boolean.TRUE);
    } catch (IllegalArgumentException ie)
    { // ignore
    }
    // External entities are switched off; setFeature drops features the factory does not support.
    setFeature(dbf, "http://xml.org/sax/features/external-general-entities", false);
    setFeature(dbf, "http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder builder = dbf.newDocumentBuilder(); 
    // A given resolver is installed; otherwise the empty-entity resolver is installed only when
    // DTDs are suppressed.
    if (suppressDTD && dtdResolver == null  )
    {
      builder.setEntityResolver(createSuppressingDTDResolver());
    }
    else if (dtdResolver != null)
    {
      builder.setEntityResolver(dtdResolver);
    }
    return builder;
  }

  private static void setFeature(
      DocumentBuilderFactory dbf,
      String feature,
      boolean value)
  {
    try {
      dbf.setFeature(feature, value);
    } catch (ParserConfigurationException ex)
    { // feature not supported by this factory
    }
  }

}
