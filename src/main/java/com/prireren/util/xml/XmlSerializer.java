package com.prireren.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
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

// class XmlSerializer [NOT SERIALIZABLE]
//
// Class to serialize an XML DOM to an XML text document.

/**
 * This class is an XML DOM serializer that is used to serialize
 * XML DOM objects into XML text documents.
 */
public class XmlSerializer
{
	// defaults for indentation level settings
	private static int indentUnset   = -1; // leaves the indent property untouched
	/**
	 * The sentinels are negative so they never clash with a real depth of zero or more; configure
	 * compares against these exact values.
	 */
	private static int indentAuto    = -2; // reserved flag value
	private static int indentDefault = -3; // special default flag value
	private static int indentOff     = -4; // special unindent flag value

	// property override to force use of specific DOM transformer impl
	private static volatile TransformerFactory transformerFactory = null;
	/**
	 * Consumed once when the transformer factory is first created, then cleared.
	 */
	private static String factoryClassName = null;

	// factory-global DOM serialization transformer indent amount
	private static int defaultIndent = 4;

	// counter used to count the number of warnings we will produce
	// for any given session of this object
	private static int warningsRemaining = 99;

	// serialization document form transformer cache
	private Templates templates;

	// serialization document form transformer
	private Transformer transformer;

	//  -
	//  Flag is TRUE if the current transformer instance needs to
	//    be renewed.
	private boolean needsReset;

	// encoding we apply to all serialized XML nodes
	private String encoding;

	/**
	 * Set the specific transformer class to use for all xml serialization.
	 * 
	 * @param clazz a vendor specific class name to use for all DOM I/O
	 */
	private static void setFactoryClassName(String clazz)
	{
		factoryClassName = clazz;
	}

	/**
	 * Set the base indentation level for all serialized XML.
	 * 
	 * @param indentation the desired indentation level
	 */
	private static void setDefaultIndent(int indentation)
	{
		defaultIndent = indentation;
	}

	// constructor
	//  -
	//    Construct a serializer with which to convert DOMs into
	//    XML text forms.
	public XmlSerializer()
	{
		// compile returns null templates for a null source, so createTransformer falls back to the
		// factory's identity transformer, which copies the node unchanged.
		setTemplates(compile(null, null));
	}

	// constructor
	//  -
	//    Construct a serializer with which to convert DOMs into
	//    XML text forms.
	private XmlSerializer(Source source) 
	{
		setTemplates(compile(source, null));
	}

	// constructor
	//  -
	//    Construct a serializer with which to convert DOMs into
	//    XML text forms.
	private XmlSerializer(
		String systemId,
		Document xmlDom,
		URIResolver uriResolver)
	{
		setTemplates(compile(new DOMSource(xmlDom, systemId), uriResolver));
	}

	// constructor
	//  -
	//    Construct a serializer with which to convert DOMs into
	//    XML text forms.
	private XmlSerializer(
		String systemId,
		InputStream inputStream, 
		URIResolver uriResolver) 
	{
		setTemplates(compile(
			new StreamSource(inputStream, systemId), uriResolver));
	}

	/**
	 * Pick up, and possibly renew, the current transformation object.
	 * If the cached transformer has already been used then a fresh
	 * instance is created before it is handed out.
	 * 
	 * @return a transformation object instance
	 */
	private synchronized Transformer getTransformer()
	{
		// The first call returns the transformer built by the constructor. Every later call builds
		// a new one, and the finally block marks it as used even after an exception.
		try
		{
			// if we are "reset"ed then we need to use new instance
			if (needsReset)
			{
				// create a new transformer instance for this templates
				createTransformer();

				// expunge any existing resolver on the new transformer
				transformer.setURIResolver(null);
			}

			// pick up the cached transformer and use it this time
			return (transformer);
		}
		finally
		{
			// next time around use a fresh transformer instance
			needsReset = true;
		}
	}

	/**
	 * Serialize a DOM node into a writer.
	 * 
	 * @param xmlDom the document(s) to be serialized
	 * @param writer the text character data output sink
	 * @param systemId the system id of the serialized node
	 * @throws IOException if an I/O error occurs
	 */
	private void write(
		Node xmlDom,
		Writer writer,
		String systemId)
		throws IOException
	{
		// serialize the text
		write(xmlDom, null, writer, systemId);
	}

	/**
	 * Serialize a DOM node into an output stream.
	 * 
	 * @param xmlDom the document(s) to be serialized
	 * @param outputStream an binary data output sink
	 * @param systemId the system id of the serialized node
	 * @throws IOException if an I/O error occurs
	 */
	private void write(
		Node xmlDom,
		OutputStream outputStream,
		String systemId)
		throws IOException
	{
		// serialize this data to the stream
		write(xmlDom, outputStream, null, systemId);
	}

	/**
	 * Serialize a DOM node into a stream or writer.
	 * 
	 * @param xmlDom the document(s) to be serialized
	 * @param writer the text character data output sink
	 * @param outputStream a binary data output stream
	 * @param systemId the system id of the serialized node
	 * @throws IOException if an I/O error occurs
	 */
	private void write(
		Node xmlDom,
		OutputStream outputStream,
		Writer writer,
		String systemId)
		throws IOException
	{
		// if we have a null node then we have nothing to serialize
		if (xmlDom == null)
		{
			// A null node writes nothing and flushes nothing.
			return;
		}

		try
		{
			// create source for the node regardless of document extent
			DOMSource domSource = new DOMSource(xmlDom, systemId);

			// if we don't have a writer then we encode output stream
			if (writer == null)
			{
				// When no writer is given and an encoding is configured, characters are encoded by
				// this writer. An unsupported name throws UnsupportedEncodingException, an
				// IOException, to the caller.
				writer = this.encoding == null ? null :
					new OutputStreamWriter(outputStream, this.encoding);
			}

			// if we have encoding for output stream then use writer
			StreamResult streamResult = writer != null ? 
				new StreamResult(writer) : new StreamResult(outputStream);

			// next time around use a fresh transformer instance
			needsReset = true;
			// The flag is set before transforming, so a failed transform still marks the
			// transformer as used. This method uses the field directly, not getTransformer.
			transformer.transform(domSource, streamResult);

			// flush out the stream or writer flushable
			if (writer != null)
			{
				// The OutputStreamWriter created above buffers, so it must be flushed. Neither the
				// writer nor the stream is closed; the caller owns them.
				writer.flush();
			}
			else if (outputStream != null)
			{
				outputStream.flush();
			}
		}
		catch (TransformerException exception)
		{
			// throw an I/O exception for the caller
			throw new IOException("XML document could not be " +
				"written due to " + exception);
		}
	}

	/**
	 * Serialize a DOM into a writer.
	 * 
	 * @param xmlDom the document(s) to be serialized
	 * @param writer the text character output sink
	 * @param systemId the system id of the serialized node
	 * @param format a distinct value identifying the required output format
	 * @throws IOException if a problem arises
	 */
	private static void writeNode(
		Node xmlDom,
		Writer writer,
		String systemId,
		String format)
		throws IOException
	{
		// write formatted DOM data to the destination
		XmlSerializer xmlSerializer = new XmlSerializer().configure(
			format, null, indentDefault);
		// A new serializer per call, so no transformer state carries over. indentDefault resolves
		// to defaultIndent, which starts at 4.
		xmlSerializer.write(xmlDom, writer, systemId);
	}

	/**
	 * Serialize a DOM into an output stream.
	 * 
	 * @param xmlDom the document(s) to be serialized
	 * @param outputStream the binary output stream
	 * @param encoding an IANA character set encoding (not used)
	 * @param format a distinct value identifying the required output format
	 * @param outputEncoding the IANA output encoding name
	 * @throws IOException if a problem arises
	 */
	public static void writeNode(
		Node xmlDom,
		OutputStream outputStream,
		String encoding,
		String format,
		String outputEncoding)
		throws IOException
	{
		// write formatted DOM data to the destination
		XmlSerializer xmlSerializer = new XmlSerializer().configure(
			format, outputEncoding, indentDefault);
		// outputEncoding sets both the ENCODING property and the writer charset, so the declared
		// encoding matches the bytes.
		xmlSerializer.write(xmlDom, outputStream, null, null);
	}

	/**
	 * Serialize a DOM into a string.
	 * 
	 * @param xmlDom the document(s) to be serialized
	 * @return the XML DOM serialized into an XML string
	 */
	private static String toXmlString(Node xmlDom)
	{
		// if we have a null node then we have nothing to serialize
		if (xmlDom == null)
		{
			// Unlike write, a null node returns null here rather than an empty string.
			return null;
		}

		// create serializer as requested from caller class
		XmlSerializer xmlSerializer =
			new XmlSerializer().configure(
				"xml", null, indentOff).configureStandalone(
					null, null, false, true);

		// do the serialization operation using a string writer
		StringWriter stringWriter = new StringWriter(200);
		try
		{
			// "dom-to-string" reaches DOMSource as its system id. Closing a StringWriter does not
			// affect toString.
			xmlSerializer.write(xmlDom, stringWriter, "dom-to-string");
			stringWriter.close();
		}
		catch (IOException exception)
		{
			// wrap the failure in an unchecked exception
			XmlRuntimeException.wrapAndThrow(
				exception, XmlSerializer.class,
				"xml node value failed to serialize", xmlDom);
		}

		// pick up the resultant string and return it to caller class
		return stringWriter.toString();
	}

	/**
	 * Set the properties for the serializer's output.
	 * 
	 * @param format the output text format representation
	 * @param encoding the IANA output encoding name
	 * @param indentDepth the number of indentation space positions
	 */
	private XmlSerializer configure(
		String format,
		String encoding,
		int indentDepth)
	{
		// remember encoding for any output streams we encounter
		this.encoding = encoding;

		// get hold of any existing output properties already set up
		Properties properties = transformer.getOutputProperties();
		// Changes to this set take effect only through setOutputProperties below.
		if (properties == null)
		{
			properties = new Properties();
		}

		// if the indent is default then pick up the base indent
		if (indentDepth == indentDefault)
		{
			// Example: with the starting default, depth becomes 4, INDENT is "yes" and each
			// indent-amount key is "4".
			indentDepth = defaultIndent;
		}

		// if we have a format then lay it into config properties
		if (format != null)
		{
			properties.setProperty(OutputKeys.METHOD, format);
		}

		// if we have an encoding to use then lay that into props
		if (encoding != null)
		{
			properties.setProperty(OutputKeys.ENCODING, encoding);
		}

		// if we need to set an indentation level then do that
		if (indentDepth == indentOff)
		{
			// indentOff turns indenting off, and indentUnset leaves the property alone. Any other
			// value, including indentAuto, sets "yes".
			properties.setProperty(OutputKeys.INDENT, "no");
		}
		else if (indentDepth != indentUnset)
		{
			properties.setProperty(OutputKeys.INDENT, "yes");
		}

		// when indenting non-negative indent spaces apply
		if (indentDepth >= 0)
		{
			// if this is required then lay it into the properties now
			properties.setProperty(
				"{http://xml.apache.org/xslt}indent-amount",
				String.valueOf(indentDepth));
			// Each processor reads its own key. A negative depth, such as indentAuto, sets no
			// amount.
			properties.setProperty(
				"{http://xml.apache.org/xalan}indent-amount",
				String.valueOf(indentDepth));
			properties.setProperty(
				"{http://icl.com/saxon}indent-spaces",
				String.valueOf(indentDepth));
		}

		// if we have properties then use them with the transformer
		if (!properties.isEmpty())
		{
			// If the transformer rejects the set, the failure is only logged.
			try
			{
				transformer.setOutputProperties(properties);
			}
			catch (Throwable exception)
			{
				// issue an early warning on the stderr log
				if (warningsRemaining-- > 0)
				{
					// warningsRemaining is static and shared with configureStandalone, so at most
					// 99 warnings print per JVM.
					System.err.println(
						"Warning: Transformer output properties could not be set: "
						+ exception);
				}
			}
		}

		// Returns this so construction and configuration chain in one expression.
		return (this);
	}

	/**
	 * Configure this serializer to omit the XML declaration and to mark
	 * the output as not standalone.
	 * 
	 * @param version the XML version (not used)
	 * @param mediaType the output media type (not used)
	 * @param standAlone not used
	 * @param omitXml not used
	 */
	private XmlSerializer configureStandalone(
		String version,
		String mediaType,
		boolean standAlone,
		boolean omitXml)
	{
		// get hold of any existing output properties already set up
		Properties properties = transformer.getOutputProperties();
		if (properties == null)
		{
			// When no properties exist, an empty set is installed first, then filled and applied
			// again below.
			transformer.setOutputProperties(properties = new Properties());
		}

		properties.setProperty(OutputKeys.STANDALONE, "no");
		properties.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

		// if we have properties then use them with the transformer
		if (!properties.isEmpty())
		{
			try
			{
				transformer.setOutputProperties(properties);
			}
			catch (Throwable exception)
			{
				// issue an early warning on the stderr log
				if (warningsRemaining-- > 0)
				{
					System.err.println(
						"Warning: Transformer output properties could not be set: "
						+ exception);
				}
			}
		}

		return (this);
	}

	/**
	 * Compile an xml document into a templates object.
	 * 
	 * @param documentSource the stylesheet source or null
	 * @param uriResolver a URI resolver for the factory (optional)
	 * @return a templates object for the XSL document
	 */
	private static Templates compile(
		Source documentSource,
		URIResolver uriResolver)
	{
		// The factory is created once per JVM under the class lock. The override property is set
		// before newInstance so the lookup sees it.
		try
		{
			// get a transformer factory operating if needed
			if (transformerFactory == null)
			{
				// synchronize on the class so only one gets created
				synchronized (XmlSerializer.class)
				{
					// now that we've got the lock recheck the condition
					if (transformerFactory == null)
					{
						// check whether application specified an override parser
						if (factoryClassName != null)
						{
							// apply the system property override
							System.setProperty("javax.xml.transform.TransformerFactory",
								factoryClassName);
						}

						// always clear property so only applied once and not leaked
						factoryClassName = null;

						// create the desired persistent transformer factory
						transformerFactory = TransformerFactory.newInstance();
					}
				}
			}

			// lock transformer factory for threadsafe transformations
			synchronized (transformerFactory)
			{
				// use the new resolver for all subsequent transformers
				if (uriResolver != null)
				{
					// The resolver stays on the shared factory for every later compile and for the
					// factory-made transformers of other serializers.
					transformerFactory.setURIResolver(uriResolver);
				}

				// if we don't have a source then we can't build any templates
				if (documentSource == null)
				{
					// A null source gives null templates, which selects the identity transformer.
					return (null);
				}

				// build templates from this document source information
				return transformerFactory.newTemplates(documentSource);
			}
		}
		catch (TransformerConfigurationException exception)
		{
			// thrown if we were unable to compile the script
			XmlRuntimeException.wrapAndThrow(
				exception, XmlSerializer.class,
				"XML templates could not be created", null);
			// Unreachable: wrapAndThrow always throws here.
			return (null);
		}
		catch (TransformerFactoryConfigurationError exception)
		{
			// thrown if we were unable to create a factory
			XmlRuntimeException.wrapAndThrow(
				exception, XmlSerializer.class,
				"XML templates could not be created", null);
			return (null);
		}
	}

	/**
	 * Set the templates for this serializer.
	 * 
	 * @param templates a DOM transform containing the compiled stylesheet
	 */
	private void setTemplates(Templates templates)
	{
		// apply these templates to the current serializer 
		this.templates = templates; createTransformer();
	}

	/**
	 * Create a transformer for use by this serializer.
	 */
	private void createTransformer()
	{
		// The flag is cleared first. If creation fails, the exception is thrown and transformer
		// keeps its previous value.
		try
		{
			// a freshly created transformer needs no renewal
			needsReset = false;

			// if we have templates then use these to make transformer
			if (templates != null)
			{
				// we have templates so use them to create transformers
				transformer = templates.newTransformer();
			}
			else
			{
				// The shared factory is locked here, as in compile.
				synchronized (transformerFactory)
				{
					transformer = transformerFactory.newTransformer();
				}
			}
		}
		catch (TransformerConfigurationException exception)
		{
			// thrown if we were unable to compile the script
			XmlRuntimeException.wrapAndThrow(
				exception, XmlSerializer.class,
				"XML transformer could not be created", null);
		}
		catch (TransformerFactoryConfigurationError exception)
		{
			// thrown if we were unable to create a factory
			XmlRuntimeException.wrapAndThrow(
				exception, XmlSerializer.class,
				"XML transformer could not be created", null);
		}
	}
}
