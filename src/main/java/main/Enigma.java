package main;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Szyfruje tekst DES-em kluczem z DES.GetKey(); ten sam tekst daje zawsze ten sam wynik (hex).
 */
public class Enigma {

    /**
     * @return zaszyfrowany tekst jako hex, "" dla pustego tekstu, null w razie błędu
     */
    public String Encrypt(String text) {
        try {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            // dopełnienie spacjami do wielokrotności 8 bajtów, jak w DES.Des
            byte[] padded = new byte[(data.length + 7) / 8 * 8];
            Arrays.fill(padded, (byte) ' ');
            System.arraycopy(data, 0, padded, 0, data.length);
            byte[] key = new DES().GetKey().substring(0, 8).getBytes(StandardCharsets.US_ASCII);
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            StringBuilder hex = new StringBuilder();
            for (byte b : cipher.doFinal(padded)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
