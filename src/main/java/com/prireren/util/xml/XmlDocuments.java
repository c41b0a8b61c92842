package com.prireren.util.xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;

// class XmlDocuments
//
// Class to access and control the XML DOM document builder factory.

/**
 * This class is a facade used to access XML DOM document
 * objects.
 */
public class XmlDocuments
{
	// property override to force use of specific DOM parser impl
	private static String factoryClassName = null;

	// flag to control the use of the built-in entity resolver
	private static boolean entityResolving = false;

	// counter used to count the number of debug messages we
	// will produce for any given session of this object
	private static int debugMessagesLeft = 99;

	// cached DocumentBuilderFactory instance that is used to
	// construct real DocumentBuilder objects as required
	private static DocumentBuilderFactory documentBuilderFactory = null;

	// constructor
	protected XmlDocuments()
	{
	}

	/**
	 * Reset the settings for this class.
	 * 
	 * @param className a parser implementation class name (not used)
	 */
	public static void reset(String className)
	{
		// Uses the same lock as newBuilder, so a reset cannot interleave with factory creation.
		// The argument is not stored, and any pending override is discarded. The next newBuilder
		// call builds and configures a fresh factory.
		synchronized (XmlDocuments.class)
		{
			factoryClassName = null;
			documentBuilderFactory = null;
		}
	}

	/**
	 * Toggle the applications use of an entity resolver.
	 * 
	 * @param isEnabled true to enable entity resolving
	 */
	private static void setEntityResolving(boolean isEnabled)
	{
		entityResolving = isEnabled;
	}

	/**
	 * Read an XML DOM from an InputStream.
	 * 
	 * @param inputStream a stream containing an XML document
	 * @param systemId the base system identifier (optional)
	 * @param resolver an entity resolver (not used)
	 * @return a [Document] DOM object
	 */
	public static Document parse(
		InputStream inputStream, 
		String systemId, 
		EntityResolver resolver)
	{
		try
		{
			// A null stream yields a new empty document rather than a failure; systemId is not
			// applied to it.
			if (inputStream == null)
			{
				// no stream so hand back a new empty document
				return newDocument(systemId);
			}
			else
			{
				// pick up the builder and parse document
				DocumentBuilder builder = newBuilder(null);
				// systemId may be null; when given, it is the base for resolving relative
				// references in the document.
				Document xmlDom = builder.parse(inputStream, systemId);
				return xmlDom;
			}
		}
		catch (Throwable exception)
		{
			// throw an invalid XML exception
			XmlRuntimeException.wrapAndThrow(
				exception, XmlDocuments.class, 
				"InputStream does not contain well-formed XML", null);
			// Reached only for the compiler: wrapAndThrow always throws for a non-null exception.
			// Every Throwable, including parse and I/O errors, leaves as XmlRuntimeException.
			return null;
		}
	}

	/**
	 * Read an XML DOM from an InputStream.
	 * 
	 * @param inputStream a stream containing an XML document
	 * @return a [Document] DOM object
	 */
	private static Document parse(InputStream inputStream)
	{
		return parse(inputStream, null, null);
	}

	/**
	 * Create a new empty XML DOM.
	 * 
	 * @param documentName a name given to the generated document (not used)
	 * @return a document object
	 */
	public static Document newDocument(String documentName)
	{
		try
		{
			// pick up the builder
			DocumentBuilder docBuilder = newBuilder(null);
			Document xmlDom = docBuilder.newDocument();
			return xmlDom;
		}
		catch (Throwable exception)
		{
			// throw an exception to signal the failure
			XmlRuntimeException.wrapAndThrow(
				exception, XmlDocuments.class, 
				"Failed to create empty XML dom", null);
			// Unreachable for the same reason: wrapAndThrow throws for any caught exception.
			return null;
		}
	}

	/**
	 * Create a new unnamed DOM.
	 * 
	 * @return a document object
	 */
	private static Document newDocument()
	{
		return newDocument(null);
	}

	/**
	 * Create an XSL Result that wraps a new DOM.
	 * 
	 * @param documentName a name given to the generated document
	 * @return a DOMResult object
	 */
	private static Result toDomResult(String documentName)
	{
		// create a new dom document and make it the transform dest
		DOMResult domResult = new DOMResult(newDocument(documentName));

		// if we have a file name then associate it with the dom
		if (documentName != null)
		{
			domResult.setSystemId(documentName);
		}

		return domResult;
	}

	/**
	 * Create an XSL Result that wraps an output stream.
	 * 
	 * @param streamName a name given to the generated stream
	 * @param outputStream a stream into which the DOM is serialized
	 * @param encoding the IANA default character encoding
	 * @return a StreamResult object
	 */
	private static Result toStreamResult(
		String streamName,
		OutputStream outputStream,
		String encoding)
	{
		// first try to build the result with the stream encoding
		StreamResult streamResult = null;
		// With no encoding, the plain stream result is used and the transformer encodes bytes
		// itself.
		if (encoding != null)
		{
			try
			{
				streamResult = new StreamResult(
					new OutputStreamWriter(outputStream, encoding));
			}
			catch (UnsupportedEncodingException exception)
			{
				// unsupported encoding; give up and drop through for default
				streamResult = null;
			}
		}

		// if encoding didn't work then create the result without one
		if (streamResult == null)
		{
			// Also the fallback when the requested encoding is not supported by the JVM.
			streamResult = new StreamResult(outputStream);
		}

		// if we have a file name then associate it with the stream
		if (streamName != null)
		{
			streamResult.setSystemId(streamName);
		}

		return streamResult;
	}

	/**
	 * Create an entity resolver for the applications use.
	 * 
	 * @return a default [EmptyEntityResolver] object
	 */
	private static EntityResolver createEntityResolver()
	{
		return new EmptyEntityResolver();
	}

	/**
	 * Create a new XML DOM builder.
	 * 
	 * @param resolver a namespace-to-XSD entity resolver
	 * @return a [DocumentBuilder] object
	 * @throws ParserConfigurationException if an error occurs
	 */
	private static DocumentBuilder newBuilder(EntityResolver resolver)
		throws ParserConfigurationException
	{
		// The whole method holds the class lock, so factory setup and builder creation never run
		// concurrently with each other or with reset.
		synchronized (XmlDocuments.class)
		{
			// check whether application specified an override parser
			if (factoryClassName != null)
			{
				// apply the system property override
				System.setProperty(
					"javax.xml.parsers.DocumentBuilderFactory",
					factoryClassName);
			}

			// always clear property so only applied once and not leaked
			factoryClassName = null;

			// if there is no factory then create a new one
			if (documentBuilderFactory == null)
			{
				// create the desired persistent document builder factory
				documentBuilderFactory = DocumentBuilderFactory.newInstance();
				// These settings are applied only when the factory is created, and again after a
				// reset. Namespace awareness gives prefixed elements their namespace URIs.
				documentBuilderFactory.setNamespaceAware(true);
				documentBuilderFactory.setValidating(false);

				// do not pull in external entities while parsing
				try
				{
					// Both features share one try, so if the first is unsupported the second is
					// never attempted.
					documentBuilderFactory.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
					documentBuilderFactory.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
				}
				catch (ParserConfigurationException exception)
				{
					// parser does not support these features so ignore
				}

				// if this is Xerces then allow Java encoding names
				try
				{
					// Factories throw IllegalArgumentException for attributes they do not
					// recognise, which is why only that exception is caught.
					documentBuilderFactory.setAttribute(
						"http://apache.org/xml/features/allow-java-encodings",
						Boolean.TRUE);
				}
				catch (IllegalArgumentException exception)
				{
					// not Xerces so ignore the expected exception
				}
			}

			// pick up the builder from the builder factory
			DocumentBuilder documentBuilder
				= documentBuilderFactory.newDocumentBuilder();

			// determine whether we need the system default resolver
			if (entityResolving && resolver == null)
			{
				// set a default resolver onto the document builder
				documentBuilder.setEntityResolver(createEntityResolver());
			}

			// A new builder is returned on every call, so builders are not shared between callers.
			// The default resolver is attached only when entityResolving is true, and it starts
			// false.
			return documentBuilder;
		}
	}

	static int takeDebugQuota()
	{
		// Post-decrement: callers print while the returned value is positive, so 99 messages print
		// in all, after which values go negative.
		return debugMessagesLeft--;
	}
}
