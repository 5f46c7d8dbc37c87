/*
 * Checks whether an archive's signing certificate matches an expected value given as a string.
 * validate passes straight to checkSignature, which chains three steps. It reads the first
 * signature from the archive through PackageManager, parses it as an X.509 certificate and
 * verifies it against its own public key, then turns the certificate's signature bytes into a
 * decimal string. Only an exact string match returns true, and any exception thrown along the
 * chain ends in false.
 */
package com.sec.kidsplat.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SigChecker {
    private static final String TAG = "SigChecker";
    /**
     * Used only to reach the PackageManager for archive parsing.
     */
    private Context mContext;

    public SigChecker(Context c) {
        this.mContext = c;
    }

    /**
     * Returns true only when the archive's first signing certificate is signed by its own key and
     * gives a signature string equal to sigCode.
     */
    public boolean validate(String filePath, String sigCode) {
        return checkSignature(filePath, sigCode);
    }

    /**
     * FilePath is passed to getPackageArchiveInfo, so it must be an archive path. Any exception,
     * including a missing archive, yields false.
     */
    private boolean checkSignature(String FilePath, String targetString) {
        try {
            // When the archive cannot be parsed, getCertificateBytes returns null and building the
            // input stream from it throws, which lands in the generic catch.
            String targetCert = getCertStringFromCert(loadCertificates(getCertificateBytes(FilePath)));

            if (targetCert.equals(targetString)) {
                Log.d(TAG, "checkSignature success");
                return true;
            }
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private String getCertStringFromCert(Certificate cert) {
        String cert_string = null;
        X509Certificate x509cert = null;

        if (null != cert) {
            x509cert = (X509Certificate) cert;
            byte[] sign = x509cert.getSignature();
            StringBuffer sb = new StringBuffer();

            // Each byte is appended as a signed decimal with no separator, so the bytes 0x30,
            // 0xFF, 0x05 give "48-15".
            for (byte b : sign) {
                sb.append(b);
            }
            cert_string = sb.toString();
        }

        return cert_string;
    }

    private Certificate loadCertificates(byte[] certBytes) throws GeneralSecurityException {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        InputStream is = new ByteArrayInputStream(certBytes);
        X509Certificate cert = (X509Certificate) certFactory.generateCertificate(is);
        // Throws when the signature does not check out under the certificate's own key, and
        // checkSignature turns that into false.
        cert.verify(cert.getPublicKey());
        return cert;
    }

    private byte[] getCertificateBytes(String FilePath) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo checkBase = pm.getPackageArchiveInfo(FilePath, PackageManager.GET_SIGNATURES);
        // Only the first signer entry is read; any further signers are ignored.
        return checkBase != null ? checkBase.signatures[0].toByteArray() : null;

    }
}
