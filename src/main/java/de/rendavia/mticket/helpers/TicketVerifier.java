/*
 * Decides whether a ticket's data and meta data carry valid SHA1withRSA signatures from the
 * certificate shipped in the ticket, and whether the ticket's parsed meta and options objects
 * equal the ones the caller passes in. verifyTicket runs the checks in a fixed order and stops at
 * the first failure, sending an error report through reportSignatureFailure. Each signature check
 * first validates the signer certificate against a certificate embedded in the code, using server
 * time rather than the device clock. Failures come back as a false result, not as exceptions, and
 * are logged to LogCat.
 */
package de.rendavia.mticket.helpers;

import android.content.Context;

import de.rendavia.mticket.common.ErrorSender;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.exception.VerificationException;
import de.rendavia.mticket.model.NameValue;
import de.rendavia.mticket.model.report.ErrorReport;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketOptions;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * helper class to verify a ticket
 *
 */
public class TicketVerifier {

    private static final String TAG = TicketVerifier.class.getSimpleName();

    /**
     * UTF-8 is used both for the bytes that are checked against the signature and for the PEM text
     * of certificates, so the signer must have signed the UTF-8 encoding of the same string.
     */
    private static final Charset charset = Charset.forName("UTF-8");

    /**
     * Used to read server time and to send error reports; held for the whole life of the verifier.
     */
    private Context context;

    /**
     * constructor of this class
     * @param context    context of application
     */
    public TicketVerifier(Context context) {
        this.context = context;
    }

    /**
     * verifies the signature of a ticket and its meta data
     *
     * @param ticket    ticket
     * @param meta      also signed meta data
     * @param options   also signed options
     * @return true if ticket and meta data are not modified
     */
    public final boolean verifyTicket(Ticket ticket, BaseTicketMeta meta, TicketOptions options) {
        // May be null when the ticket has no certificate or it fails to parse; verifySignature
        // then returns false because checkSubCertificate rejects a null certificate.
        X509Certificate sub = parseCertificate(ticket.getCertificate());
        // verify ticket signature
        if (!verifySignature(ticket.getData(), ticket.getSignature(), sub)) {
            // Each failed check reports and returns at once, so later checks never run and at most
            // one report is sent per call.
            reportSignatureFailure(ticket.getTicketId(), sub, ticket.getData(),
                    ticket.getSignature());
            return false;
        }
        // check if meta class and meta data are equal
        if (!ticket.getMeta().equals(meta)) {
            // Only reached once the data signature has passed, so a mismatch here means the signed
            // ticket disagrees with the meta object supplied by the caller.
            reportSignatureFailure(ticket.getTicketId(), sub, ticket.getData(),
                    ticket.getSignature());
            return false;
        }
        // verify meta signature
        if (!verifySignature(ticket.getMetaData(), ticket.getMetaSignature(), sub)) {
            reportSignatureFailure(ticket.getTicketId(), sub, ticket.getMetaData(),
                    ticket.getMetaSignature());
            return false;
        }
        // check if options class and options data are equal
        if (!ticket.getOptions().equals(options)) {
            // Last check; the report reuses the meta data and meta signature because the options
            // carry no signature fields of their own.
            reportSignatureFailure(ticket.getTicketId(), sub, ticket.getMetaData(),
                    ticket.getMetaSignature());
            return false;
        }
        return true;
    }

    /**
     * verifies the signature of given data
     *
     * @param data       data to be verified
     * @param signature  signature of data
     * @param sub        certificate of signer
     * @return true if verification successful, otherwise false
     */
    private boolean verifySignature(String data, String signature, X509Certificate sub) {
        try {
            // A null payload is verified as the empty string rather than throwing, so it passes
            // only if the signature was made over zero bytes.
            if (data == null) {
                data = "";
            }
            // The certificate chain check runs on every call, so verifyTicket validates the same
            // certificate up to twice; its VerificationException is caught below and becomes
            // false.
            checkSubCertificate(sub);
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(sub.getPublicKey());
            sig.update(data.getBytes(charset));

            // Decodes the hex signature two characters per byte; for example "3fa0" gives two
            // bytes, with '3' and 'f' becoming (3 << 4) + 15 = 63. With an odd length such as 5,
            // the array holds 2 bytes and the unpaired last character is not read.
            byte[] signatureBytes = new byte[signature.length() / 2];
            for (int i = 0; i + 1 < signature.length(); i += 2) {
                // Character.digit with radix 16 accepts upper and lower case hex digits.
                signatureBytes[i / 2] = (byte) ((Character.digit(signature.charAt(i), 16) << 4)
                                                        +Character.digit(signature.charAt(i+1), 16));
            }
            // Returns false, not an exception, when the bytes do not match; exceptions from a
            // malformed signature are caught below.
            return sig.verify(signatureBytes);
        } catch (SignatureException e) {
            LogCat.e(TAG, "verifySignatur "+e.getClass().getSimpleName()+": "+e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            LogCat.e(TAG, "verifySignatur "+e.getClass().getSimpleName()+": "+e.getMessage());
        } catch (InvalidKeyException e) {
            LogCat.e(TAG, "verifySignatur "+e.getClass().getSimpleName()+": "+e.getMessage());
        } catch (VerificationException e) {
            LogCat.e(TAG, "verifySignatur "+e.getClass().getSimpleName()+": "+e.getMessage());
        }
        // Reached only after one of the caught exceptions has been logged.
        return false;
    }

    /**
     * parses a string into a x509 certificate
     *
     * @param cert_string    certificate data as string
     * @return certificate
     */
    private static X509Certificate parseCertificate(String cert_string) {
        // Returns null instead of throwing, so callers must handle a null certificate.
        if (cert_string == null) {
            return null;
        }
        X509Certificate cert = null;
        try {
            // CertificateFactory reads one certificate from the stream, so for a text with several
            // PEM blocks only the first is returned.
            InputStream stream = new ByteArrayInputStream(cert_string.getBytes(charset));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) cf.generateCertificate(stream);
        } catch (CertificateException e) {
            LogCat.stackTrace(TAG, e);
        }
        // Still null if parsing threw a CertificateException, which is logged with its stack
        // trace.
        return cert;
    }

    /**
     * Verifies the signature of a subcertificate against the root certificate.
     * If the certificate is null, it is not valid or it couldn't be verified against
     * the root certificate, a VerificationException will be thrown.
     * If the certificate was validated successfully, this mehtod will return true.
     *
     * @param sub    certificate which was used to sign a ticket
     * @return true if subcertificate is valid and could be verified
     * @throws VerificationException if subcertificate is null, not valid or has an invalid signature
     */
    private boolean checkSubCertificate(X509Certificate sub)
                                                        throws VerificationException {
        try {
            // Converted into a VerificationException so that verifySignature handles a missing
            // certificate the same way as an invalid one.
            if (sub == null) {
                throw new VerificationException("Sub-Certificate is null");
            }
            // The embedded text holds two PEM blocks, but parseCertificate returns only the first,
            // so sub is verified against the public key of that first block.
            X509Certificate root = parseCertificate("-----BEGIN CERTIFICATE-----\nMIIGTjCCBDagAwIBAgICEAAwDQYJKoZIhvcNAQELBQAwgboxCzAJBgNVBAYTAkRFMRAwDgYDVQQIDAdIYW1idXJnMRAwDgYDVQQHDAdIYW1idXJnMRkwFwYDVQQKDBBFT1MgVXB0cmFkZSBHbWJIMSAwHgYDVQQLDBdIb3N0aW5nIC8gSVQgRGVwYXJ0bWVudDEjMCEGA1UEAwwaUm9vdCBDQSAtIEVPUyBVcHRyYWRlIEdtYkgxJTAjBgkqhkiG9w0BCQEWFnN1cHBvcnRAZW9zLXVwdHJhZGUuZGUwHhcNMTUxMDE5MDkwNTI3WhcNMjUxMDE2MDkwNTI3WjCBsDELMAkGA1UEBhMCREUxEDAOBgNVBAgMB0hhbWJ1cmcxGTAXBgNVBAoMEEVPUyBVcHRyYWRlIEdtYkgxIDAeBgNVBAsMF0hvc3RpbmcgLyBJVCBEZXBhcnRtZW50MSswKQYDVQQDDCJJbnRlcm1lZGlhdGUgQ0EgLSBFT1MgVXB0cmFkZSBHbWJIMSUwIwYJKoZIhvcNAQkBFhZzdXBwb3J0QGVvcy11cHRyYWRlLmRlMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAwjLVEIPe4TDqwwfyUwImaTkLnHls1rWEZQmn05HZ5VjQ+r273NZXP5ayKws9RPC1YHlbTRPlHOxw7zK/mJixttjtRLDfuEq6J+Tnmaj4QJQfouGglwqTnJaNpbeQ28Rgqt3zNeyb7coNk6p+BB1JIG1Gs3T/mtjlD0y0/D2tsabc90zs+HJTzfspawXLAl8TtzovPhGuyxKKL69lzvayuKZNQOlFGzl+VmSbf821epWmFhshpqAgMWDNAZ4dsIgjN2nyhy4rpqVw8vowLx1OQMiSIBUyxXJA+QLD019lZKfK+UFS1O6Fv4BXB+9RZ9NeiMu4y3QXNrAoNIje9AeT206FglhrOf7VoXEjnuAgV7fKHc7/J/sK7P30+E1wdFcWeC4HXsyrKP09twMkyYDmGpWvsyVJxHn0wRszrUVhEYjsMbiV2FEMrfPjuPwkEi7Zv0u14dGVSnGo+y3FzWmuVIdTrgg7eKvAAVL/MQGqxxoLb7ZKoe0WJKHZ+bO1jjy1/6BEsVyPnq/xHnJ6OKvyJkvM5W25NUhGlu20k8l6bEtoECl+w/M0TVTk9HZN4VY8N3Y1CtLl26i8BYJuYtLLfb73AmtfqONDmktUSLrsXDMqHjPvrjrY8rDWBGUBJZoD5N9MEyeL7uXk2ArRHm8MU1cDisNKlaL9hQoJPFgEwn8CAwEAAaNmMGQwHQYDVR0OBBYEFPLOe0kTVIrFzk7cF6yW7qxxKEdLMB8GA1UdIwQYMBaAFJceOIJZlUY6Y14BfXWwaIY1Z00IMBIGA1UdEwEB/wQIMAYBAf8CAQAwDgYDVR0PAQH/BAQDAgGGMA0GCSqGSIb3DQEBCwUAA4ICAQA61YV4pYwZFYx5fmL2Qujzb/R0UAPQIVBR3fCR+e1i1lmv3coUGVi3dvcU8Cnmd6TLGQOBJGitp15jlpt948CJFQq6G0BYEny1JLmiB2ULfJbt8mt4psuVWblkS1IABGgaNU0H/3wKU8NaFN+9vn6LYi0hfymT+Pdh1yVzhD7CeXrDUcplUdcxAR2pDRht1hJfxaWynLSjsdwoZyLayaVCkRhx/rJqi2LJeZbEVC2IzK2FWMzu9p6wUag3jHUAMajpgadVe8fPABcHh0JcNKguZmlIMst2lTxM5qkNKmJgznYMppfq11dtQwQlL+OSyIIJj50vryc5hx3HMeof3IZVjxjQp+5oJeSyI6WZ5DHAz2zdM0frdEYY6SG/rkQWRPJ4n9xbRAjkNuplsD09/TOpJs3JZbNZ8V7hiRqV6DvtQQ7mr7nIORv2M5+qSfwe0rKUu6iAnrdezQyFHC/d6bLHEG0BCXtSI8onoVgccBqd0aGQRiGlHD7cC3Fe/iEbqGCXqCNCMXWLXztRZ5ux9QmMGlce6eAz1MV0sx2PFKwuMoZd57DIaxYdoy6+L4Cxe5Ozv/POro63QMxShtsG6UvJS25QXb08TWqGwSGpG78Yp7JEEVJjEXEeNPRpl0R0sV8q2F32Ux4h7h1JVbHRJ1cBcG1Azvr1hxVi5J4hhzzsbw==\n-----END CERTIFICATE-----\n-----BEGIN CERTIFICATE-----\nMIIGXDCCBESgAwIBAgIJAP0shAXmDEcVMA0GCSqGSIb3DQEBCwUAMIG6MQswCQYDVQQGEwJERTEQMA4GA1UECAwHSGFtYnVyZzEQMA4GA1UEBwwHSGFtYnVyZzEZMBcGA1UECgwQRU9TIFVwdHJhZGUgR21iSDEgMB4GA1UECwwXSG9zdGluZyAvIElUIERlcGFydG1lbnQxIzAhBgNVBAMMGlJvb3QgQ0EgLSBFT1MgVXB0cmFkZSBHbWJIMSUwIwYJKoZIhvcNAQkBFhZzdXBwb3J0QGVvcy11cHRyYWRlLmRlMB4XDTE1MTAxOTA5MDAxMFoXDTM1MTAxNDA5MDAxMFowgboxCzAJBgNVBAYTAkRFMRAwDgYDVQQIDAdIYW1idXJnMRAwDgYDVQQHDAdIYW1idXJnMRkwFwYDVQQKDBBFT1MgVXB0cmFkZSBHbWJIMSAwHgYDVQQLDBdIb3N0aW5nIC8gSVQgRGVwYXJ0bWVudDEjMCEGA1UEAwwaUm9vdCBDQSAtIEVPUyBVcHRyYWRlIEdtYkgxJTAjBgkqhkiG9w0BCQEWFnN1cHBvcnRAZW9zLXVwdHJhZGUuZGUwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQDDtvRwBWeZxypzQ/sN1yquTfqWKQRGYOT0z+ytqQlu+vDzH2FPc05aYKVNOlrLZPTiqdmvhE0sekgDNmnafFicW0Ilynh3jumKVkFC6RedCD7jaiwTCSy5oCEeY6upl+JT3u1VJ+ZFU56MtKIQ0xyPOKzsDzoyhDpGcCov1DnPKjr6cC4E7QUay3R2V4uCNcbU0hddgIJQPfHltZ0K0mOMy0WAy0DJhCafnbG09HJaOPq75sIwCHm3P1ZucilnQeIoiiefRzyH3CpyRcYD2oWOKPaGKfs0uJ1Viu3YNs+8Bk3OooPsNfh4bV20POg9JepHLqjLbqSRI8eW7QQ9dlrA+uBJQLO+t5OFShD1NT+x9U9Bc4PcESXRkFVg0QCfmZ/ccbqUKIbFdS0XriAWqCikzZ458f1YCp17RLfFsNlTiw/hV0QIOKttrY8++YZiE1eDCRo/D9hVSMrN+ozbTvugpTJk2cJNf+hMqvHxBxoImr8DVMFtPoMeBGCLOW0c7evVT9a16zM10zuK/KO/X6HfKtBsQLdaPKfNVO6WzZGTxxZFSwvVou837oP++leOoYt5L5ZuNrIN4A5qTQvzMoxakdaNnWkpY/LZOUyniKhENpDB+COBIo44wLkocUmNh/XkoBArbE6JD0JRBbQO0Q0rq4YflwUNlKbiO/Xo84I/EQIDAQABo2MwYTAdBgNVHQ4EFgQUlx44glmVRjpjXgF9dbBohjVnTQgwHwYDVR0jBBgwFoAUlx44glmVRjpjXgF9dbBohjVnTQgwDwYDVR0TAQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMCAYYwDQYJKoZIhvcNAQELBQADggIBAGNFCviMmlMKAKvNXvv6EisKMUV0qyfFRrnHCM+0i5MftbekWlecmzOqfPhPORwtnSLnOYhhxDMNEqsDe+iUbbuttDv/pMJc+TtoNETlOniuLBbZ+6t0neK1mJAgIooXSfzx1nvBmAK0K8bQ7aPwkUrsF/E4hK75sVliPsB8WVE04VgzPTyzLtbkDEWZvfUUqV1xUb7Q+Br8qRJFxiF143JnxXgOnPUDRAOW909kOerY4DPsjIntQLVMCTk2n/L5mWgsWQghrt3XaK4tV6rRMtrgBh14J3z2rnCKa5Ec4173UgzJluuhLO1SSmc72Q8vAcNroB4pTJve8YgLnxjs9A1skpZ635MsBNilBjBcCDJrjksOu/K42OzWTn0bb4Czu9NJXhY1stJUiM1dTUFimN2S6H/9PGeG9X00rnu1qqb1lTPsKon4hGUn4uQhiH38b7TyVfKaC5xcViGXJcIYXzB/f23UT2U9oO6ZVwmoNqcC5QDGvW+JD7XHz9PtdsmNbeb/92Smccewp4YbE5r7lLjRcVWKDvJKBGL58grCdLWdAGApb6I5420smGZIfDlIi1Jbsz2wyPKCu6nM2G+sLjGn03iGZaY/Ly7RujY3cEVR+yRy3FH2vfLLXxmriNAZva+RBZM6mA2q6MoW9c+1h07WB3ck/Ppo8tDzojUvqLJF\n-----END CERTIFICATE-----");
            if (root == null) {
                throw new VerificationException("Root-Certificate is null");
            }
            // Throws SignatureException when sub was not signed with the key of that certificate,
            // and InvalidKeyException or provider exceptions when the key or algorithm cannot be
            // used.
            sub.verify(root.getPublicKey());
            // Validity is judged against server time, so a wrong device clock does not make a
            // valid certificate look expired or not yet valid.
            Date now = new Date(ServerTime.getServerTime(context));
            sub.checkValidity(now);
            return true;
        } catch (CertificateExpiredException e) {
            // These two catch blocks must stay ahead of the CertificateException block, because
            // both types extend it and Java rejects a subclass catch placed after its superclass.
            // Only expiry is reported to the server, with the subject name and end date.
            LogCat.e(TAG, "checkSubCertificate " + CertificateExpiredException.class.getSimpleName() + ":" + e.getMessage());
            ErrorReport er = new ErrorReport();
            // Locale.US keeps the formatted date in ASCII digits whatever the device locale is.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            er.setType("ticket_certificate_expired");
            er.setMessage("Zertifikat ist abgelaufen");
            er.addParameter(new NameValue("certificate_identifier", sub.getSubjectX500Principal().getName()));
            er.addParameter(new NameValue("expired_date", df.format(sub.getNotAfter())));
            er.finish();
            ErrorSender.send(context, er);
            // Rethrown after the report so that verifySignature still returns false for an expired
            // certificate.
            throw new VerificationException("Sub-Certificate is expired", e);
        } catch (CertificateNotYetValidException e) {
            LogCat.e(TAG, "checkSubCertificate " + CertificateNotYetValidException.class.getSimpleName() + ":" + e.getMessage());
            // Unlike expiry, a certificate that is not yet valid is only logged and sends no error
            // report.
            throw new VerificationException("Sub-Certificate is not yet valid", e);
        } catch (InvalidKeyException e) {
            LogCat.e(TAG, "checkSubCertificate " + InvalidKeyException.class.getSimpleName() + ":" + e.getMessage());
            throw new VerificationException(e);
        } catch (CertificateException e) {
            LogCat.e(TAG, "checkSubCertificate " + CertificateException.class.getSimpleName() + ":" + e.getMessage());
            throw new VerificationException(e);
        } catch (NoSuchAlgorithmException e) {
            LogCat.e(TAG, "checkSubCertificate " + NoSuchAlgorithmException.class.getSimpleName() + ":" + e.getMessage());
            throw new VerificationException(e);
        } catch (NoSuchProviderException e) {
            LogCat.e(TAG, "checkSubCertificate " + NoSuchProviderException.class.getSimpleName() + ":" + e.getMessage());
            throw new VerificationException(e);
        } catch (SignatureException e) {
            LogCat.e(TAG, "checkSubCertificate " + SignatureException.class.getSimpleName() + ":" + e.getMessage());
            throw new VerificationException("Sub-Certificate could not be "
                    + "verified against Root-Certificate", e);
        }
    }

    /**
     * helper function to report a signature failure
     *
     * @param ticketId         id of ticket which could not be verified
     * @param sub      certificate which was used to sign a ticket
     * @param data             data which could not be verified
     * @param signature        signature of data which could not be verified
     */
    private void reportSignatureFailure(String ticketId, X509Certificate sub, String data, String signature) {
        // The report lists the ticket id, the signer's subject name, and the exact data and
        // signature that failed, so the server side can repeat the check.
        ErrorReport er = new ErrorReport();
        er.setType("ticket_signature_failure");
        er.setMessage("Signaturprüfung ist fehlgeschlagen");
        er.addParameter(new NameValue("ticket_id", ticketId));
        // A certificate that could not be parsed is sent as the literal text "null", so the
        // parameter is always present.
        if (sub != null) {
            er.addParameter(new NameValue("certificate_identifier", sub.getSubjectX500Principal().getName()));
        } else {
            er.addParameter(new NameValue("certificate_identifier", "null"));
        }
        er.addParameter(new NameValue("data", data));
        er.addParameter(new NameValue("signature", signature));
        er.finish();
        // Sent right away on each failure; verifyTicket calls this at most once per verification.
        ErrorSender.send(context, er);
    }
}
