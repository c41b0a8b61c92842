/*
 * Wraps one JAXP Transformer per instance, built from a lazily created factory that all instances
 * share, and serializes DOM nodes through it. The chainable setOutProperties overloads configure
 * output, and the first one also records the encoding that write uses to wrap a byte stream. The
 * loaded flag links load and write: a new transformer is handed out unchanged, and only later load
 * calls reset it. The static write and writeString helpers build a throwaway identity loader for
 * one-shot output.
 */
package com.prireren.util.xml;

import java.io.InputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 *  This loader should be used anywhere when there a set of standard settings
 *  should be applied to a <code>Transformer</code>.<br>
 *  Another advantage is the possibility to persist settings, e.g. to
 *  generate a transformer only once and re-load it with necessary other parameters,
 *  especially with new parameters which may differ.
 */
public class TransformerLoader {

  // indents (default, number of chars):

  public static final int INDENT_IGNORED = -1;
  /**
   * Negative sentinels for the indent argument of setOutProperties, so they never clash with a
   * real indent width of zero or more.
   */
  public static final int INDENT_YES = -2;
  public static final int INDENT_DEFAULT = -3;
  public static final int INDENT_NO = -4;

  /**
   * Built once under the class lock in newTransformer; volatile so the unlocked null check sees a
   * fully built instance.
   */
  static volatile TransformerFactory tf = null;

  private static String trafoFactory = null;

  /**
   * Used whenever INDENT_DEFAULT is passed; with the initial 4, indent becomes yes with an amount
   * of 4.
   */
  private static int stdIndent = 4;
  /**
   * Shared by all instances: each printed warning decrements it, and once it reaches zero, later
   * property failures print nothing.
   */
  private static int nwarnings = 99;

  private Transformer transformer;
  /**
   * False right after newTransformer; load sets it, so load and write know whether the transformer
   * was already handed out.
   */
  private boolean loaded;
  /**
   * Set by the method/encoding/indent overload; when not null, write wraps a byte stream in a
   * writer with this charset.
   */
  private String encoding;


  /**
   *  installs a new transformer factory (once only)
   *  @param factory    the factory class specifier
   */
  public static void setFactory(String factory) {
    trafoFactory = factory;
  }

  /**
   *  specify the default indent (standard)
   */
  public static void setStandardIndent(int indent) {
    TransformerLoader.stdIndent = indent;
  }

  /**
   *  creates an empty transformer loader
   */
  public TransformerLoader() {
    // With no stylesheet the factory yields an identity transformer that copies its source to the
    // result; configuration failures surface as DomException.
    transformer = newTransformer(null, null);
  }

  /**
   *  @param source    the dom providing the xslt transformer script
   *  @param systemId       the systemid of the dom source
   */
  public TransformerLoader(
      String systemId,
      Document source,
      URIResolver resolver) {
    // The system id is the base for resolving relative references in the stylesheet.
    Source src = new DOMSource(source, systemId);
    transformer = newTransformer(src, resolver);
  }

  /**
   * @param source    the input stream providing the transformer script
   * @param systemId       the systemid of the dom source
   */
  public TransformerLoader(
      String systemId,
      InputStream source,
      URIResolver resolver) {
    Source src = new StreamSource(source, systemId);
    transformer = newTransformer(src, resolver);
  }

  /**
   * the last loaded transformer (uses current property settings)
   */
  public synchronized Transformer load() {
    try
    {
      // The first call returns the transformer untouched; each later call first drops its
      // parameters and URI resolver.
      if(loaded)
      {
        transformer.clearParameters();
        transformer.setURIResolver(null);
        java.util.Properties output = transformer.getOutputProperties();
        if (output != null)
        {
          output.clear();
        }
      }
      return transformer;
    }
    finally
    {
      loaded = true;
    }
  }

  public void write(
      Node dom,
      java.io.Writer os,
      String referrerId)
    throws java.io.IOException
  {
    write(dom, null, os, referrerId);
  }

  public void write(
      Node dom,
      java.io.OutputStream os,
      String referrerId)
    throws java.io.IOException
  {
    write(dom, os, null, referrerId);
  }

  /**
   * A null node writes nothing. The stream or writer is flushed, not closed, so the caller keeps
   * ownership of it.
   */
  protected void write(
      Node dom,
      java.io.OutputStream os,
      java.io.Writer w,
      String referrerId)
    throws java.io.IOException
  { String err = "XML document could not be written";
    if (dom == null)
    {
      return;
    }
    try
    {
      Source src = new DOMSource(dom, referrerId);
      // A byte stream is wrapped only when an encoding was recorded; otherwise the transformer
      // writes bytes directly using its own encoding setting.
      if (w == null)
      { w = encoding != null
          ? new java.io.OutputStreamWriter(os, encoding)
          : null;
      }
      StreamResult result = (w != null)
          ? new StreamResult(w)
          : new StreamResult(os);
      // Once loaded is set, load is skipped, so parameters set since then are kept; the first
      // write calls load only to raise the flag.
      Transformer transformer = loaded
          ? this.transformer
          : load();
      transformer.transform(src, result);
      if (w != null)
      { w.flush();
      }
      else if (os != null)
      { os.flush();
      }
    }
    catch (TransformerException ex)
    {
      throw new java.io.IOException(
          err + " due to " + ex);
    }
  } // end write(..)

  public static void write(
      Node dom,
      java.io.Writer os,
      String referrerId,
      String method)
    throws java.io.IOException
  {
    // INDENT_DEFAULT resolves to stdIndent, so the output is indented by the standard width.
    TransformerLoader tl =
        new TransformerLoader().setOutProperties(method, null, INDENT_DEFAULT);
    tl.write(dom, os, referrerId);
  }

  public static void write(
      Node dom,
      java.io.OutputStream os,
      String referrerId,
      String method,
      String encoding)
    throws java.io.IOException
  {
    TransformerLoader tl =
        new TransformerLoader().setOutProperties(method, encoding, INDENT_DEFAULT);
    tl.write(dom, os, referrerId);
  }

  /**
   * returns the dom to a string containing just the results value,<br>
   * i.e. the document's root element without another node between;<br>
   * there is no indent and no xml declaration is added
   * @param dom        the dom to be printed
   */
  public static String writeString(Node dom) {
    if (dom == null)
    { return null;
    }
    // Method xml with indent no, then standalone no and the XML declaration omitted, so the string
    // starts directly with the node's markup.
    TransformerLoader tl =
        new TransformerLoader()
        .setOutProperties(
        "xml", null, TransformerLoader.INDENT_NO)
        .setOutProperties(null, null, false, true
        );
    java.io.StringWriter sw = new java.io.StringWriter(200);
    // An IOException becomes a DomException whose message quotes the node.
    try
    { tl.write(dom, sw, "dom-to-string");
      sw.close();
    }
    catch (java.io.IOException ex)
    { DomException.handle(ex, TransformerLoader.class, "xml node value failed to serialize", dom);
    }
    return sw.toString();
  }

  public TransformerLoader setOutProperties(
      String method,
      String encoding,
      int indent)
  { String err = "Warning: Transformer output properties could not be set: ";
    // Stored even when null, so a later call without an encoding makes write stop wrapping byte
    // streams.
    this.encoding = encoding;
    java.util.Properties output = transformer.getOutputProperties();
    if (output == null)
    { output = new java.util.Properties();
    }
    // Example: INDENT_DEFAULT with stdIndent 4 becomes 4, giving indent yes plus amount 4;
    // INDENT_YES gives indent yes with no amount; INDENT_IGNORED leaves indentation unset.
    if (indent == INDENT_DEFAULT)
    { indent = stdIndent;
    }

    if (method != null)
    { output.setProperty(OutputKeys.METHOD, method);
    }
    if (encoding != null)
    { output.setProperty(OutputKeys.ENCODING, encoding);
    }
    if (indent == INDENT_NO)
    { output.setProperty(OutputKeys.INDENT, "no");
    }
    else if (indent != INDENT_IGNORED)
    { output.setProperty(OutputKeys.INDENT, "yes");
    }
    if (indent >= 0)
    {
      // The same width goes under three processor-specific keys so whichever factory is in use can
      // find its own.
      output.setProperty(
          "{http://xml.apache.org/xslt}indent-amount",
          String.valueOf(indent));
      output.setProperty(
          "{http://xml.apache.org/xalan}indent-amount",
          String.valueOf(indent));
      output.setProperty(
          "{http://icl.com/saxon}indent-spaces",
          String.valueOf(indent));
    }
    // Errors from the transformer are printed as warnings, not thrown, so the method still returns
    // this for chaining.
    if (!output.isEmpty())
    { try
      { transformer.setOutputProperties(output);
      }
      catch (Throwable ex)
      { if (nwarnings-- > 0)
        { System.err.println(err + ex);
        }
      }
    }
    return this;
  } // setOutProperties(String,String,int)

  public TransformerLoader setOutProperties(
      String version,
      String mediaType,
      boolean standAlone,
      boolean omitXml)
  { String err = "Warning: Transformer output properties could not be set: ";
    java.util.Properties output = transformer.getOutputProperties();
    if (output == null)
    { transformer.setOutputProperties(output = new java.util.Properties());
    }
    if (version != null)
    { output.setProperty(OutputKeys.VERSION, version);
    }
    if (mediaType != null)
    { output.setProperty(OutputKeys.MEDIA_TYPE, mediaType);
    }
    // Both flags are always written, so this overload never leaves the set empty.
    output.setProperty(OutputKeys.STANDALONE, standAlone ? "yes" : "no");
    output.setProperty(OutputKeys.OMIT_XML_DECLARATION, omitXml ? "yes" : "no");


    if (!output.isEmpty())
    { try
      { transformer.setOutputProperties(output);
      }
      catch (Throwable ex)
      { if (nwarnings-- > 0)
        { System.err.println(err + ex);
        }
      }
    }
    return this;
  } // setOutProperties(String,String,boolean,boolean)

  /* create a new transformer instance
   */
  private Transformer newTransformer(
      Source src,
      URIResolver transformerResolver)
  { String err = "XML transformer could not be created";
    try
    { if (tf == null)
      { 
				// Double-checked creation: only one thread builds the factory, and the class name
				// from setFactory is applied and cleared then, so setFactory only counts before
				// the first loader exists.
				synchronized(TransformerLoader.class)
        { if (tf == null)
          { if (trafoFactory != null)
            { System.setProperty(
                "javax.xml.transform.TransformerFactory",
                trafoFactory);
            }
            trafoFactory = null;
            tf = TransformerFactory.newInstance(); // reads "javax.xml.transform.TransformerFactory"
          }
        }
      }
      // The shared factory is locked while a resolver is set and a transformer built; a resolver
      // stays on the factory for later loaders, since a null one does not replace it.
      synchronized(tf)
      { if (transformerResolver != null)
        { tf.setURIResolver(transformerResolver);
        }
        // Resetting the flag makes the first load on this instance return the new transformer
        // without clearing it.
        loaded = false;
        if (src == null)
        { return tf.newTransformer();
        }
        return tf.newTransformer(src);
      }
    }
    catch (TransformerConfigurationException ex)
    {
      DomException.handle(ex, TransformerLoader.class, err, null);
      return null;
    }
    catch (TransformerFactoryConfigurationError ex)
    {
      DomException.handle(ex, TransformerLoader.class, err, null);
      return null;
    }
  } // newTransformer(Source,URIResolver)

}
