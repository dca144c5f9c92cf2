/*
 * Builds and shows one plain-text about screen. onCreate appends CRLF-terminated lines for the
 * application name, package, version code and name, build flavor values and a library note. It
 * also adds one line per certificate field. getCertificate parses each signing signature as an
 * X.509 certificate and passes the subject name to split. split cuts that name on commas, and
 * splitPart turns each piece into a label/value entry; the validity dates are added as two more
 * entries. If the package lookup fails, the text appended before the exception is still shown.
 */
package org.syrovan.mediaplayer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.syrovan.utils.Logger;

public class AboutActivity extends BaseActivity {
    private static final String TAG = AboutActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        setActionBar(R.string.about_title);

        TextView aboutView = findViewById(R.id.aboutView);
        // Starts empty, so a lookup failure on the first call leaves the view blank.
        String about = "";

        try {
            getPackageManager().getApplicationInfo(getPackageName(), 0);
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            Resources resources = getResources();
            // The application-name line is added only when resources are available; otherwise the
            // text starts with the package name.
            if (resources != null) {
                about = "Application :" + resources.getString(R.string.app_name);
                    about += "\r\n";
            }

            about += "Package Name :" + getPackageName();
                about += "\r\n";

            about += "Version Code :" + pInfo.versionCode;
                about += "\r\n";

            about += "Version Name :" + pInfo.versionName;
                about += "\r\n";

            about += "Version : Release";
                about += "\r\n";

            about += "Build Flavor :" + BuildConfig.FLAVOR;
                about += "\r\n";

            about += "Build Type   :" + BuildConfig.MCFLAVOR;
                about += "\r\n";
                about += "\r\n";

            about += "Certificate Information :\r\n";
                // Each entry becomes "- label : 'value'"; for example a subject part "CN=Example"
                // prints "- SubjectX500Principal - CN : 'Example'".
                for (CertificateInfo certificate : getCertificate(getApplicationContext())) {
                    about += "- " +certificate.what + " : '"+ certificate.value+"'";
                    about += "\r\n";
                }
                about += "\r\n";
                about += "Using Libraries :\r\n";
                about += "- mp3agic for Covers ";
                about += "\r\n";
                about += "\r\n";
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(TAG, "getPackageManager", e);
        }

        aboutView.setText(about);
    }

    // property = value
    public class CertificateInfo  {
        public String value;
        public String what;
    }

    /**
     * Splits on the first '=' only, so "O=A=B" gives the label "... - O" and the value "A=B". A
     * piece without '=' or a null piece adds nothing. The list passed in is appended to and
     * returned.
     */
    private List<CertificateInfo> splitPart(String what, String part, List<CertificateInfo> certificates) {
        if (part != null) {
            String [] subInfo = part.split("=",2);
            if (subInfo != null) {
                if (subInfo.length == 2) {
                    CertificateInfo subInfo_ = new CertificateInfo();

                    subInfo_.what = what + " - " + subInfo[0];
                    subInfo_.value = subInfo[1];
                    certificates.add(subInfo_);
                }
            }
        }
        return certificates;
    }

    /**
     * Every comma starts a new piece, and each piece goes through splitPart under the same
     * property label. A null input returns the list unchanged.
     */
    private List<CertificateInfo> split(String property, String what, List<CertificateInfo> certificates) {
        if (what != null) {
            String [] subInfos = what.split(",");
            if (subInfos != null) {
                for (String subInfo : subInfos) {
                    certificates = splitPart(property, subInfo, certificates);
                }
            }
        }
        return certificates;
    }

    /**
     * For each signature it adds the subject parts and then two date entries. On a lookup or
     * parsing failure it returns whatever was collected up to that point, possibly an empty list.
     */
    private List<CertificateInfo> getCertificate(Context c) {
        List<CertificateInfo> certificates = new ArrayList<>();

        // Day-month-year with 24-hour time, in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        try {
            // The GET_SIGNATURES flag is what fills info.signatures.
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);

            Signature[] sigs = info.signatures;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for ( int i = 0; i < sigs.length;i++) {
                // Each signature's bytes are the encoded certificate, which the X.509 factory
                // decodes.
                X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sigs[i].toByteArray()));

                CertificateInfo certificate_ = new CertificateInfo();
                certificate_.what = "SubjectX500Principal";
                certificate_.value = cert.getSubjectX500Principal().getName();
                certificates = split(certificate_.what, certificate_.value, certificates);

                certificate_ = new CertificateInfo();
                certificate_.what = "NotBefore Date";
                certificate_.value = sdf.format(cert.getNotBefore());
                certificates.add(certificate_);

                certificate_ = new CertificateInfo();
                certificate_.what = "NotAfter Date";
                certificate_.value = sdf.format(cert.getNotAfter());
                certificates.add(certificate_);
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Logger.warn(TAG, "NameNotFoundException", e);
        } catch (CertificateException e) {
            Logger.warn(TAG, "CertificateException", e);
        }
        return certificates;
    }
}
