/*
 * Keeps one session string encrypted at rest. writeSession encrypts it with AES-GCM under a
 * 256-bit Android Keystore key and writes a version byte, the IV and the ciphertext into an
 * AtomicFile. readSession reverses this and deletes the file, returning null, whenever it is
 * malformed, its key is gone or its tag fails. clear removes both key and file. All three hold the
 * static lock, so they are serialized across every instance in the process.
 */
package app.storage;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.io.ByteStreamsKt;
import kotlin.text.Charsets;

public final class FormalSessionStore {
  /**
   * Changing this alias makes every existing file unreadable: readSession finds no key, deletes
   * the file and returns null.
   */
  private static final String KEY_ALIAS = "dalmetia.formal-session.v1";
  private static final String AES_TRANSFORMATION = "AES/GCM/NoPadding";
  /**
   * readSession checks the literal 1 rather than this array, so the two must change together.
   */
  private static final byte[] CURRENT_VERSION_ENVELOPE = new byte[] { 1 };
  // version byte + 12-byte IV + 16-byte GCM tag
  private static final int MINIMUM_ENVELOPE_SIZE = 1 + 12 + 16;
  /**
   * The limit on the plaintext; readSession therefore accepts files of 29 to 16413 bytes.
   */
  private static final int MAXIMUM_SESSION_BYTES = 16 * 1024;
  public static final Object lock = new Object();

  public final AtomicFile sessionFile;

  public FormalSessionStore(Context context) {
    // Placing the file in the no-backup directory keeps it out of automatic backups.
    sessionFile = new AtomicFile(new File(context.getNoBackupFilesDir(), "formal-session"));
  }

  public String readSession()
      throws IOException,
          InvalidAlgorithmParameterException,
          InvalidKeyException,
          KeyStoreException,
          NoSuchAlgorithmException,
          UnrecoverableKeyException,
          CertificateException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException {
    synchronized (lock) {
      byte[] bytes;
      try (FileInputStream input = sessionFile.openRead()) {
        long size = input.getChannel().size();
        // For example, a 28-byte file is rejected, while a 29-byte file passes with an empty
        // ciphertext and only the tag.
        bytes =
            size >= MINIMUM_ENVELOPE_SIZE && size <= MAXIMUM_SESSION_BYTES + MINIMUM_ENVELOPE_SIZE
                ? ByteStreamsKt.readBytes(input)
                : null;
      } catch (FileNotFoundException ignored) {
        // A missing file means no session is stored, so nothing is deleted.
        return null;
      }
      if (bytes == null || bytes[0] != 1) {
        // A malformed file is deleted so later reads do not keep rejecting it.
        sessionFile.delete();
        return null;
      }

      // The Android Keystore needs no password, hence null.
      Key storedKey = loadKeyStore().getKey(KEY_ALIAS, null);
      SecretKey key = storedKey instanceof SecretKey ? (SecretKey) storedKey : null;
      if (key == null) {
        sessionFile.delete();
        return null;
      }

      Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
      // The IV is bytes 1 to 12 of the file; the 128-bit tag length matches the 16 tag bytes
      // counted in MINIMUM_ENVELOPE_SIZE.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 1, 12));
      try {
        // The ciphertext, with its tag appended, starts at offset 13, which is the version byte
        // plus 12 IV bytes.
        return new String(
            cipher.doFinal(bytes, 13, bytes.length - 13),
            Charsets.UTF_8);
      } catch (AEADBadTagException ignored) {
        sessionFile.delete();
        return null;
      }
    }
  }

  public void writeSession(String session)
      throws IOException,
          InvalidAlgorithmParameterException,
          InvalidKeyException,
          KeyStoreException,
          NoSuchAlgorithmException,
          NoSuchProviderException,
          UnrecoverableKeyException,
          CertificateException,
          BadPaddingException,
          IllegalBlockSizeException,
          NoSuchPaddingException {
    synchronized (lock) {
      byte[] plainBytes = session.getBytes(Charsets.UTF_8);
      // Accepts 1 to 16384 encoded bytes; anything else throws IllegalArgumentException before the
      // key or file is touched.
      if (plainBytes.length == 0 || plainBytes.length > MAXIMUM_SESSION_BYTES) {
        throw new IllegalArgumentException("Failed requirement.");
      }
      Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
      // No IV is supplied, so the cipher picks one; it is read back and stored.
      cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
      // readSession assumes exactly 12 IV bytes at offset 1, so any other length is refused before
      // anything is written.
      if (cipher.getIV().length != 12) {
        throw new IllegalStateException("Check failed.");
      }
      byte[] encrypted = cipher.doFinal(plainBytes);
      // AtomicFile leaves the previous file in place until finishWrite; failWrite discards the
      // partial write, so a failed write keeps the old session readable.
      FileOutputStream output = sessionFile.startWrite();
      try {
        output.write(CURRENT_VERSION_ENVELOPE);
        output.write(cipher.getIV());
        output.write(encrypted);
        sessionFile.finishWrite(output);
      } catch (Exception e) {
        sessionFile.failWrite(output);
        throw e;
      }
    }
  }

  /**
   * The file is deleted even if deleting the key fails; that failure is rethrown only when the
   * file still exists afterwards.
   */
  public void clear() {
    synchronized (lock) {
      Exception deleteFailure;
      try {
        loadKeyStore().deleteEntry(KEY_ALIAS);
        deleteFailure = null;
      } catch (Exception e) {
        deleteFailure = e;
      }
      sessionFile.delete();
      if (deleteFailure != null) {
        // The key failure only matters while the session file still exists.
        try {
          // Opening the file is only a check for whether it still exists: if it is gone, the key
          // error is dropped.
          sessionFile.openRead().close();
        } catch (FileNotFoundException ignored) {
          return;
        } catch (IOException e) {
          throw sneakyThrow(e);
        }
        throw sneakyThrow(deleteFailure);
      }
    }
  }

  /**
   * Reuses the key under KEY_ALIAS if one exists, and otherwise generates it. The GCM mode and
   * absent padding set here must match AES_TRANSFORMATION, or cipher init fails.
   */
  public SecretKey getOrCreateKey()
      throws IOException,
          InvalidAlgorithmParameterException,
          KeyStoreException,
          NoSuchAlgorithmException,
          NoSuchProviderException,
          UnrecoverableKeyException,
          CertificateException {
    KeyStore keyStore = loadKeyStore();
    Key existing = keyStore.getKey(KEY_ALIAS, null);
    if (existing instanceof SecretKey) {
      return (SecretKey) existing;
    }
    KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
    generator.init(
        new KeyGenParameterSpec.Builder(
                KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
    return generator.generateKey();
  }

  public KeyStore loadKeyStore()
      throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // The AndroidKeyStore instance must be loaded before use; it takes a null parameter.
    keyStore.load(null);
    return keyStore;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // It never returns normally; the RuntimeException return type lets callers write throw
    // sneakyThrow(e) so the compiler sees the path end.
    throw (T) thrown;
  }
}
