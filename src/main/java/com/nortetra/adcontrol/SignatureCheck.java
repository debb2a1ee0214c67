package com.nortetra.adcontrol;

import android.content.pm.Signature;

public class SignatureCheck
{
	private final String hash;

	public SignatureCheck(String hash)
	{
		// Case-sensitive: pass getSignatureHash output as is; null makes matches throw.
		this.hash = hash;
	}

	/**
	 * True when the certificate's SHA-256, as uppercase hex, equals the allowed hash.
	 */
	public boolean matches(Signature signature)
	{
		return hash.equals(SignatureAuthorizer.getSignatureHash(signature));
	}
}
