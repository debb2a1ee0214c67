/*
 * Exercises SignatureAuthorizer under Robolectric by installing fake packages with signing
 * histories and mapping uids to them. The tests check that a caller is accepted only when its uid
 * maps to exactly one package with a matching certificate, and that empty or null inputs are
 * refused. Certificate lookup, hashing and the port constant are checked too.
 */
package com.nortetra.adcontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SignatureAuthorizerTest
{
	private static final Signature A = new Signature("01AB");
	private static final Signature B = new Signature("02CD");

	private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

	/**
	 * The last signature becomes the current signer and the whole array the past-certificate
	 * history, so install("rotated", B, A) gives a package now signed with A after B; an empty
	 * history would throw.
	 */
	private void install(String pkg, Signature... history)
	{
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.signatures = history;
		pi.signingInfo = new SigningInfo();
		shadowOf(pi.signingInfo).setSignatures(new Signature[]{history[history.length - 1]});
		shadowOf(pi.signingInfo).setPastSigningCertificates(history);
		shadowOf(pm).installPackage(pi);
	}

	/**
	 * Passes only on SecurityException; a normal return reaches fail(), whose AssertionError is
	 * not caught here.
	 */
	private static void refused(PackageManager pm, SignatureCheck[] checks, int uid)
	{
		try
		{
			SignatureAuthorizer.checkCallerAuthorized(pm, checks, uid);
			fail();
		}
		catch (SecurityException expected)
		{
		}
	}

	@Test
	public void checkCallerAuthorized()
	{
		install("a", A);
		install("b", B);
		shadowOf(pm).setPackagesForUid(1, "a");
		shadowOf(pm).setPackagesForUid(2, "b");
		SignatureCheck[] checks = {new SignatureCheck(SignatureAuthorizer.getSignatureHash(A))};
		SignatureAuthorizer.checkCallerAuthorized(pm, checks, 1);
		refused(pm, checks, 2);
		// An empty check list, a null list and a null package manager must each be refused with
		// SecurityException rather than another exception.
		refused(pm, new SignatureCheck[0], 1);
		refused(pm, null, 1);
		refused(null, checks, 1);
	}

	@Test
	public void callerMustBeOnePackage()
	{
		install("a", A);
		SignatureCheck[] checks = {new SignatureCheck(SignatureAuthorizer.getSignatureHash(A))};
		// Uid 3 maps to no package here, and to two packages below; both cases are refused even
		// though package a is signed with A.
		refused(pm, checks, 3);
		shadowOf(pm).setPackagesForUid(3, "a", "b");
		refused(pm, checks, 3);
	}

	@Test
	public void getSigningCertificate()
	{
		install("a", A);
		install("rotated", B, A);
		assertEquals(A, SignatureAuthorizer.getSigningCertificate(pm, "a"));
		// A package with a rotation history yields null rather than its current signer A.
		assertNull(SignatureAuthorizer.getSigningCertificate(pm, "rotated"));
		// Lowers the reported SDK level to O_MR1 so the same two lookups run again as on an older
		// API level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
		assertEquals(A, SignatureAuthorizer.getSigningCertificate(pm, "a"));
		assertNull(SignatureAuthorizer.getSigningCertificate(pm, "rotated"));
	}

	@Test
	public void getSignatureHash()
	{
		assertEquals("F2E97756070035A94E7EF9E9E2424B4EAEB1B62D6E3D544F8D6B04CFFCDB37FA", SignatureAuthorizer.getSignatureHash(A));
	}

	@Test
	public void getAdControlPort()
	{
		assertEquals(10001, AdControlCodes.getAdControlPort());
	}
}
