/*
 * Stand-in of the device's package parser under Robolectric, whose getPackageArchiveInfo gives no
 * signers: the package name and versions as Robolectric reads them (flags 0), and the signers
 * from the archive's own v1 (JAR) signature, read with java.util.jar. An archive whose entries are
 * not all signed by the same certificates has no valid v1 signature and gives null.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, 0);
        if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
        Set<Signature> signers = null;
        try (JarFile jar = new JarFile(archiveFilePath, true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // The certificates of an entry are known once it has been read to its end.
                try (InputStream input = jar.getInputStream(entry)) {
                    input.readAllBytes();
                }
                Set<Signature> entrySigners = new LinkedHashSet<>();
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return null;
                for (CodeSigner signer : codeSigners) {
                    entrySigners.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                }
                if (signers != null && !signers.equals(entrySigners)) return null;
                signers = entrySigners;
            }
        } catch (Exception e) {
            return null;
        }
        if (signers == null) return null;
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(signers.toArray(new Signature[0]));
        info.signingInfo = signingInfo;
        return info;
    }
}
