/*
 * Builds a Robolectric package manager holding two packages, each with one certificate and its own
 * uid. It then allows only the first certificate's hash and prints, for each package, its hash and
 * whether checkCallerAuthorized accepts its uid.
 */
package com.nortetra.adcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run()
	{
		// The host's part: two caller packages, each with its own certificate and uid.
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		String[] pkgs = {"com.example.trusted", "com.example.other"};
		Signature[] certs = {new Signature("3082AA01"), new Signature("3082BB02")};
		for (int i = 0; i < 2; i++)
		{
			PackageInfo pi = new PackageInfo();
			pi.packageName = pkgs[i];
			pi.signingInfo = new SigningInfo();
			shadowOf(pi.signingInfo).setSignatures(new Signature[]{certs[i]});
			shadowOf(pm).installPackage(pi);
			// Uid 10000 + i maps to pkgs[i], so the loop index ties package, certificate and uid
			// together for the loop below.
			shadowOf(pm).setPackagesForUid(10000 + i, pkgs[i]);
		}

		// The service's part: allow callers signed with the first certificate.
		SignatureCheck[] checks = {new SignatureCheck(SignatureAuthorizer.getSignatureHash(certs[0]))};
		for (int i = 0; i < 2; i++)
		{
			// The hash is only printed; the call below receives just pm, the checks and the uid.
			String hash = SignatureAuthorizer.getSignatureHash(SignatureAuthorizer.getSigningCertificate(pm, pkgs[i]));
			try
			{
				// A normal return means the caller is accepted; a refusal arrives as
				// SecurityException.
				SignatureAuthorizer.checkCallerAuthorized(pm, checks, 10000 + i);
				System.out.println(pkgs[i] + " " + hash + " authorized");
			}
			catch (SecurityException e)
			{
				System.out.println(pkgs[i] + " " + hash + " refused");
			}
		}
	}
}
