/*
 * Decides whether a calling UID may proceed by resolving it to exactly one package, fetching that
 * package's single signing certificate, and testing it against a caller-supplied array of
 * SignatureCheck objects; any failure along the way throws SecurityException. Certificate lookup
 * uses the signing-history API on Android P and later and the older signatures field before it,
 * and both return null rather than throwing when the package is missing or has more than one
 * certificate. A separate helper turns a Signature into an uppercase SHA-256 hex string.
 */
package com.nortetra.adcontrol;

import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureAuthorizer
{
	/*
		 Signature authorizer to check if the caller's certificate matches any of the given signature checks.
	 */

	//
	// Public
	//

	public static void checkCallerAuthorized(PackageManager pm, SignatureCheck[] checks, int callingUid)
	{
		// the list of allowed callers

		if ((pm == null) || (checks == null))
			throw new SecurityException("not authorized");

		// get the caller (exactly one package must belong to the uid)

		String[] pkgs = pm.getPackagesForUid(callingUid);
		// Rejects a UID shared by several packages, so the certificate checked always belongs to
		// the one caller.
		if ((pkgs == null) || (pkgs.length != 1))
			throw new SecurityException("not authorized");
		String pkg = pkgs[0];
		if (pkg == null)
			throw new SecurityException("not authorized");

		// get the certificate

		Signature signature = getSigningCertificate(pm, pkg);
		if (signature == null)
			throw new SecurityException("not authorized");

		// match against all allowed signatures

		for (SignatureCheck check : checks)
		{
			// The first matching check returns; an empty checks array falls through to the throw
			// below.
			if (check.matches(signature))
				return;
		}
		throw new SecurityException("not authorized");
	}

	public static Signature getSigningCertificate(PackageManager pm, String pkg)
	{
		if (pm != null && pkg != null)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
				return getSigningCertificateLegacy(pm, pkg);
			else
				return getSigningCertificateV28(pm, pkg);
		}
		return null;
	}

	public static String getSignatureHash(Signature signature)
	{
		if (signature != null)
			return digestSha256Hex(signature.toByteArray());

		return null;
	}

	//
	// Private
	//

	@TargetApi(Build.VERSION_CODES.P)
	private static Signature getSigningCertificateV28(PackageManager pm, String pkg)
	{
		try
		{
			PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
			if (pi == null || pi.signingInfo == null)
				return null;
			Signature s[] = pi.signingInfo.getSigningCertificateHistory();
			// A history with rotated keys has more than one entry and yields null, so such apps
			// are refused.
			if (s != null && s.length == 1)
				return s[0];
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return null;
	}

	private static Signature getSigningCertificateLegacy(PackageManager pm, String pkg)
	{
		try
		{
			PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
			// Packages signed with several certificates yield null here.
			if (pi != null && pi.signatures != null && pi.signatures.length == 1)
				return pi.signatures[0];
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		return null;
	}

	private static String digestSha256Hex(byte[] data)
	{
		if (data == null)
			return null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(data);
			return toHex(md.digest());
		}
		catch (NoSuchAlgorithmException e)
		{
			return null;
		}
	}

	private static String toHex(byte[] bytes)
	{
		char[] hexChars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++)
		{
			// Masking turns a negative byte such as -1 into 255, which maps to 'F','F'.
			int v = bytes[i] & 0xFF;
			hexChars[i * 2] = HEX_DIGITS[v >>> 4];
			hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
		}
		return new String(hexChars);
	}

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private static final String[] SETTINGS_PACKAGES = new String[]{
			"com.android.settings",
			"com.android.tv.settings"
	};
}
