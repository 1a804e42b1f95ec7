package com.draterio.apputils;

import android.content.Context;

import java.lang.reflect.Array;

/**
 * Provides access to cloud resources. A proxy provides a syntax sugared way of accessing the cloud, so that control classes don't need to know how to format queries etc when communicating with the cloud.
 * 
 * The resource class indicates at runtime where the cloud data is mapped to the mobile application and the {@link CloudRecord} and {@link CloudRequestRecord} arguments specifies parameters for the query.
 * 
 * Sub class this class to add more interaction with the cloud using the {@link IFSCloudClient} class
 */
public abstract class ResourceProxy<T extends CloudResource> {

	private Class<?> arrayClass;
	private IFSCloudClient client;

	/**
	 * Create a new instance of the proxy class.
	 * @param context to use for querying cloud
	 * @param templateObject an object which is used to determine the type that the proxy will get from the cloud. Note that only the actual class is checked, not the object itself.
	 */
	public ResourceProxy(Context context, T templateObject) {
		// Each proxy creates its own client, so the URL parameter and compression settings below
		// go through this proxy's instance only.
		client = new IFSCloudClient(context);
		// A zero-length array built from the template's runtime class gives that class's array
		// type. For example, a template of class Foo yields Foo[].class, so the client returns
		// arrays of exactly that element type. A template whose class is a subclass of T therefore
		// gives arrays of the subclass, and a null template throws NullPointerException.
		arrayClass = Array.newInstance(templateObject.getClass(), 0).getClass();
	}

	/**
	 * Performs an HTTP PUT on the specified source url with custom query parameters.
	 * @param source the source as a relative URL. I.e. "/CustService.svc/Adapter1" 
	 * @param record containing values for CRUD operation
	 * @return the cloud response deserialized into a array of objects same type as the template object
	 */
	public T[] put(String source, CloudRecord record) throws UnauthorizedException, OfflineException, CloudException {
		// After erasure this cast checks only for CloudResource[], so a mismatch in the element
		// type shows up at the caller's assignment rather than here.
		return (T[]) client.put(source, record, arrayClass);
	}

	/**
	 * Performs an HTTP PUT on the specified source using the provided IFSAccount object for authentication with custom query parameters.
	 * @param account the IFSAccount object to use for authentication
	 * @param source the source as a relative URL. I.e. "/CustService.svc/Adapter1" 
	 * @param record containing values for CRUD operation
	 * @return the cloud response deserialized into a array of objects same type as the template object
	 */
	public T[] put(IFSAccount account, String source, CloudRecord record) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.put(account, source, record, arrayClass);
	}

	/**
	 * Gets file from the cloud and returns it as a BinaryCloudResult.
	 * @param source the file source as a relative URL. I.e. "/CustService.svc/Adapter1" 
	 */
	public BinaryCloudResult binaryGet(String source) throws UnauthorizedException, OfflineException, CloudException {
		// Binary results do not use arrayClass, so they are not tied to the template type.
		return client.binaryGet(source);
	}

	/**
	 * Gets file from the cloud, using the provided IFSAccount object
	 */
	public BinaryCloudResult binaryGet(IFSAccount account, String source) throws UnauthorizedException, OfflineException, CloudException {
		return client.binaryGet(account, source);
	}

	/**
	 * Performs an HTTP GET on the specified source with custom query parameters.
	 * @param source the source as a relative URL. I.e. "/CustService.svc/Adapter1" 
	 * @param record containing values for CRUD operation
	 * @return the cloud response deserialized into a array of objects same type as the template object
	 */
	public T[] get(String source, CloudRecord record) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.get(source, record, arrayClass);
	}

	/**
	 * Performs an HTTP GET on the specified source using the provided IFSAccount object for authentication with custom query parameters.
	 * @param account the IFSAccount object to use for authentication
	 * @param source the source as a relative URL. I.e. "/CustService.svc/Adapter1" 
	 * @param record containing values for CRUD operation
	 * @return the cloud response deserialized into a array of objects same type as the template object
	 */
	public T[] get(IFSAccount account, String source, CloudRecord record) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.get(account, source, record, arrayClass);
	}

	/**
	 * Performs an HTTP GET on the specified source without any custom query parameters.
	 * @param source the source as a relative URL. I.e. "/CustService.svc/Adapter1" 
	 * @return the cloud response deserialized into a array of objects same type as the template object
	 */
	public T[] get(String source) throws UnauthorizedException, OfflineException, CloudException {
		// The cast on null selects the CloudRequestRecord overload of the client; without it the
		// call could match the CloudRecord overload as well.
		return (T[]) client.get(source, (CloudRequestRecord)null, arrayClass);
	}

	/**
	 * Performs an HTTP GET on the specified source using the provided IFSAccount object for authentication with no custom query parameters.
	 * @param account the IFSAccount object to use for authentication
	 * @param source the source as a relative URL. I.e. "/CustService.svc/Adapter1" 
	 * @return the cloud response deserialized into a array of objects same type as the template object
	 */
	public T[] get(IFSAccount account, String source) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.get(account, source, (CloudRequestRecord)null, arrayClass);
	}

	/**
	 * Performs an HTTP GET on the specified source without using any stored credentials.
	 * @param source the source as a relative URL. I.e. "/CustService.svc/Adapter1" 
	 * @param record the {@link CloudRecord} containing values for the request
	 * @return the cloud response deserialized into a array of objects same type as the template object
	 */
	public T[] getNoAuthentication(String source, CloudRecord record) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.getNoAuthentication(source, record, arrayClass);
	}
	
	/**
	 * Performs an HTTP GET on the specified source without using any stored credentials.
	 * @param candidateAccount IFSAccount object passed on to the cloud client
	 * @param source the source as a relative URL. I.e. "/CustService.svc/Adapter1" 
	 * @param record the {@link CloudRecord} containing values for the request
	 * @return the cloud response deserialized into a array of objects same type as the template object
	 */
	public T[] getNoAuthentication(IFSAccount candidateAccount, String source, CloudRecord record) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.getNoAuthentication(candidateAccount, source, record, arrayClass);
	}
	
	/**
	 * Performs an HTTP GET on the specified source without using any stored credentials.
	 * @param url the base url
	 * @param source the source as a relative URL. I.e. "/CustService.svc/Adapter1" 
	 * @param record the {@link CloudRecord} containing values for the request
	 * @return the cloud response deserialized into a array of objects same type as the template object
	 */
	public T[] getNoAuthentication(String url, String source, CloudRecord record) throws UnauthorizedException, OfflineException, CloudException {
		// A null first argument matches both this overload and the IFSAccount one, so such a call
		// needs a cast to compile.
		return (T[]) client.getNoAuthentication(url, source, record, arrayClass);
	}
	
	/**
	 * Performs an HTTP PUT on the specified source with custom query parameters.
	 * @param source the source as a relative URL. I.e. "/CustService.svc/Adapter1" 
	 * @param record a class implementing the CloudRequestRecord interface containing values used for CRUD operation
	 * @return the cloud response deserialized into a array of objects same type as the template object
	 */
	public T[] put(String source, CloudRequestRecord record) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.put(source, record, arrayClass);
	}

	/**
	 * Performs an HTTP PUT on the specified source using the provided IFSAccount object for authentication with custom query parameters.
	 * @param account the IFSAccount object to use for authentication
	 * @param source the source as a relative URL. I.e. "/CustService.svc/Adapter1" 
	 * @param record a class implementing the CloudRequestRecord interface containing values used for CRUD operation
	 * @return the cloud response deserialized into a array of objects same type as the template object
	 */
	public T[] put(IFSAccount account, String source, CloudRequestRecord record) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.put(account, source, record, arrayClass);
	}
	
	/**
	 * Performs an HTTP GET on the specified source with custom query parameters.
	 * @param source the source as a relative URL. I.e. "/CustService.svc/Adapter1" 
	 * @param record a class implementing the CloudRequestRecord interface containing values for CRUD operation
	 * @return the cloud response deserialized into a array of objects same type as the template object
	 */
	public T[] get(String source, CloudRequestRecord record) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.get(source, record, arrayClass);
	}

	/**
	 * Performs an HTTP GET on the specified source using the provided IFSAccount object for authentication with custom query parameters.
	 * @param account the IFSAccount object to use for authentication
	 * @param source the source as a relative URL. I.e. "/CustService.svc/Adapter1" 
	 * @param record a class implementing the CloudRequestRecord interface containing values for CRUD operation
	 * @return the cloud response deserialized into a array of objects same type as the template object
	 */
	public T[] get(IFSAccount account, String source, CloudRequestRecord record) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.get(account, source, record, arrayClass);
	}

	/**
	 * Performs an HTTP GET on the specified source without using any stored credentials.
	 * @param source the source as a relative URL. I.e. "/CustService.svc/Adapter1" 
	 * @param record a class implementing the CloudRequestRecord interface containing values for the request
	 * @return the cloud response deserialized into a array of objects same type as the template object
	 */
	public T[] getNoAuthentication(String source, CloudRequestRecord record) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.getNoAuthentication(source, record, arrayClass);
	}

	/**
	 * Performs an HTTP GET on the specified source without using any stored credentials.
	 * @param account IFSAccount object passed on to the cloud client
	 * @param source the source as a relative URL. I.e. "/CustService.svc/Adapter1" 
	 * @param record a class implementing the CloudRequestRecord interface containing values for the request
	 * @return the cloud response deserialized into a array of objects same type as the template object
	 */
	public T[] getNoAuthentication(IFSAccount account, String source, CloudRequestRecord record) throws UnauthorizedException, OfflineException, CloudException {
		return (T[]) client.getNoAuthentication(account, source, record, arrayClass);
	}
	
	/**
	 * Performs an HTTP GET on the specified source without using any stored credentials.
	 * @param url the base url
	 * @param source the source as a relative URL. I.e. "/CustService.svc/Adapter1" 
	 * @param record a class implementing the CloudRequestRecord interface containing values for the request
	 * @return the cloud response deserialized into a array of objects same type as the template object
	 */
	public T[] getNoAuthentication(String url, String source, CloudRequestRecord record) throws UnauthorizedException, OfflineException, CloudException {
		// As with the CloudRecord variant, a null url needs a cast to pick this overload over the
		// IFSAccount one.
		return (T[]) client.getNoAuthentication(url, source, record, arrayClass);
	}
	
	/**
	 * Tests if the credentials supplied works to log in.
	 * @param server the server address
	 * @param authorization string to add to header if needed 
	 * @throws OfflineException if unable to make a connection to server
	 * @throws UnauthorizedException if the credentials are invalid
	 * @throws CloudException if some other server side error occurred
	 */
	public final void checkCredentials(String server, final String authorization) throws OfflineException, UnauthorizedException, CloudException {
		// Final, so subclasses cannot change how credentials are checked; the authorization string
		// is passed to the client as given.
		client.checkCredentials(server, authorization);
	}
	
	/**
	 * Tests if the credentials supplied works to log in with open id connect
	 * @throws OfflineException if unable to make a connection to server
	 * @throws UnauthorizedException if the credentials are invalid
	 * @throws CloudException if some other server side error occurred
	 */
	public final String checkCredentialsOpenId(String server, String authorization, String accessToken) throws OfflineException, UnauthorizedException, CloudException {
		return client.checkCredentialsOpenId(server, authorization, accessToken); 
	}
	
	public void clearURLParameters() {
		client.clearURLParameters();
	}

	public void setURLParameter(String key, String value) {
		client.setURLParameter(key, value);
	}
	
	public void disableCompression() {
		client.disableCompression();
	}
	
	public boolean isOnline() {
		return client.isOnline();
	}
}
