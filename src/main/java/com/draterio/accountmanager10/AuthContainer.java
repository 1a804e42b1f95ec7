/*
 * Holds the values of one authentication exchange: access token, refresh token, encrypted access
 * token, a field named ipi, username, certificate text, error message, public key and an
 * authenticated flag, through package-private getters and setters that check nothing.
 */
package com.draterio.accountmanager10;

import android.util.Base64;

import java.security.cert.X509Certificate;

final class AuthContainer {

	private String token;
	private String ipi;
	private String username;
	private byte[] publicKey;
	private String encryptedAccessToken;
	private boolean isAuthenticated = false;
	private String certString;
	private String refreshToken;
	private String error;
	
	void setPublicKeyFromCertificate(X509Certificate cert) {
		if (cert == null) {
			// no certificate available, use a fixed placeholder key
			publicKey = new byte[] {1, 2, 3};
		} else {
			// Keeps the key's standard encoded bytes as returned by getEncoded.
			publicKey = cert.getPublicKey().getEncoded();
		}
	}
	
	String getPublicKeyAsString() {
		// convert public key to string for transportation
		return Base64.encodeToString(publicKey, Base64.DEFAULT);
	}
	
	byte[] getPublicKey() {
		return publicKey;
	}
	
	void setToken(String token) {
		this.token = token;
	}

	String getToken() {
		return token;
	}
	
	void setUsername(String username) {
		this.username = username;
	}
	
	String getIpi() {
		return ipi;
	}
	
	void setIpi(String ipi) {
		this.ipi = ipi;
	}

	String getUsername() {
		return username;
	}

	void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
	
	String getRefreshToken() {
		return refreshToken;
	}
	
	void setCertString(String certString) {
		this.certString = certString;
	}
	
	String getCertString() {
		return certString;
	}
	
	void setEncryptedAccessToken(String encryptedAccessToken) {
		this.encryptedAccessToken = encryptedAccessToken;
	}
	
	String getEncryptedAccessToken() {
		return encryptedAccessToken;
	}

	/**
	 * The flag can only be turned on; nothing here resets it.
	 */
	void setAuthenticated() {
		isAuthenticated = true;
	}
	
	boolean isAuthenticated() {
		return isAuthenticated;
	}
	
	void setErrorMessage(String msg) {
		this.error = msg;
	}
	
	String getErrorMessage() {
		return error;
	}
}
