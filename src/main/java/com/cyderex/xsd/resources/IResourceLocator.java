package com.cyderex.xsd.resources;

import java.io.InputStream;
import java.net.URI;

/**
 * Interface responsible for resolving resource schema location
 * 
 *
 */
public interface IResourceLocator {

	/**
	 * Returns a stream toward the resource identify by given xmlSchemaLocation 
	 * 
	 * @param xmlSchemaLocation
	 * 
	 * @return stream toward the resource
	 */
	InputStream getResourceStream(String xmlSchemaLocation) throws Exception;
	
	/**
	 * Returns a stream toward the resource identify by given uri 
	 * 
	 * @param uri
	 * 
	 * @return stream toward the resource
	 */
	InputStream getResourceStream(URI uri) throws Exception;
	
	/**
	 * Returns the result of variables substitutions inside provided input path
	 * 
	 * @param path to process
	 * 
	 * @return resolved path
	 */
	String resolveVariables(String path) throws Exception;
	
}
