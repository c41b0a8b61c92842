package com.prireren.util.convert;

import com.prireren.util.debug.ExceptionHelper;
import java.util.List;

/** Encodes any object as a triple of trees: the converter class name,
 * the converter's parameters (its type) and the encoded object.
 * Decoding instantiates the named converter class, restores its type
 * and lets it decode the third element.
 */
public final class ConverterTripleConverter extends StringTreeConverter
{
	private ConverterRegistry classConverter;
	
	public ConverterTripleConverter()
	{
		super(Object.class);
		this.classConverter = ConverterRegistry.forClass(Class.class);
	}

	protected final StringTree encodeValue(Object object)
	{
		StringTreeConverter converter = converterFor(object, MODE_STRICT);

		StringTree converterClassName = new StringTree( classConverter.toText( converter.getClass() ) );

		StringTree objectType = converter.encodeType();

		StringTree converterClassParametersAndObjectTriple =
			new StringTree(
				new StringTree[] {
					converterClassName, objectType, converter.encode(object) });

		return converterClassParametersAndObjectTriple;
	}


	protected final Object decodeValue(StringTree text)
	{
		List subTrees = expectList(text, 3, "converter class/parameters/object triple");
		Class converterClass = (Class)
			classConverter.fromText(
				expectString((StringTree)subTrees.get(0), "converter class name"));
		if (converterClass != null && !StringTreeConverter.class.isAssignableFrom(converterClass))
			throw new ClassCastException("cast to StringTreeConverter (converter class name) failed; found class " + converterClass.getName());
		StringTreeConverter converter = null;
		try{
		  converter = (StringTreeConverter) converterClass.newInstance();
        }catch(Exception e){
          return ExceptionHelper.throwRuntimeCauseOnly(e);
		}
		converter.setType((StringTree)subTrees.get(1));
		return converter.decode((StringTree)subTrees.get(2));
	}

}
