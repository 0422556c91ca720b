package main;

public class DES {
    // zwraca stały klucz DES wyliczony z zapisanych w kodzie liczb
    String GetKey() {

        String is_key = new String();
        String ls_key = "";

        ls_key += 184;
        ls_key += 186;
        ls_key += 186;
        ls_key += 172;
        ls_key += 174;
        ls_key += 173;
        ls_key += 182;
        ls_key += 186;

        for (int i = 0; i < ls_key.length(); i++) {
            is_key += ls_key.charAt(i) ^ 0xff;
        }

        return is_key;

    }

    // zamienia tekst HexString (2 znaki ASCII na bajt) na bajty i przepuszcza przez Des;
    // wynik dopisywany jest tylko do lokalnej kopii dst
    int desHexStr(String src, String dst, String key, boolean szyfrowanie) {
        byte bufferIn[] = new byte[512];
        byte bufferOut[] = new byte[512];
        int lenIn = 0, lenOut = 0;
        String tmp;
        int i;

        for (i = 0; i < src.length();) {

            tmp = new String("" + src.charAt(i) + src.charAt(i + 1));
            bufferIn[lenIn] = Integer.valueOf(tmp, 16).byteValue();
            i = i + 2;
            lenIn++;

        }
        lenOut = lenIn + (lenIn % 8 > 0 ? (8 - lenIn % 8) : 0);
        Des(bufferIn, lenIn, bufferOut, key, szyfrowanie);
        for (int i1 = 0; i1 < lenOut; i1++) {
            dst += Integer.toHexString(bufferOut[i1]);
        }

        return 1;
    }

    // wywołuje desHexStr z kluczem z GetKey()
    int CryptHexStr(String src, String dst, boolean szyfrowanie) {
        return desHexStr(src, dst, GetKey(), szyfrowanie);
    }

    void Des(byte strWsad[],
            int lenWsad,
            byte out[],
            String kluczDES,
            boolean bSzyfrowanie /*
             * true: szyfruj, false - odszyfruj
             */) {

        int i, dlug, j, k, l, m;

        byte str[] = new byte[8];
        byte klucz[] = new byte[8];

        k = l = m = 0;
        int lenstr0, lenklu0;
        lenstr0 = lenWsad;
        lenklu0 = 8;
        dlug = lenstr0 + (lenstr0 % 8 > 0 ? (8 - lenstr0 % 8) : 0); // najbliższa większa wielokrotność 8

        for (i = 0; i < dlug; i += 8) { // 8-bajtowe porcje danych do DES-a
            for (j = 0; j < 8; j++) {
                str[j] = (byte) (l < lenstr0
                        ? strWsad[l++]
                        : (byte) ' '); // str[j] - 1 bajt danych, jeśli zabraknie - uzupełnij spacjami do 8
                if (k >= lenklu0) {
                    k = 0;
                }

                klucz[j] = (byte) kluczDES.charAt(k++); // klucz
            }
            // porcja danych kopiowana bez szyfrowania
            for (j = 0; j < 8; j++) {
                out[j] = str[j];
            }
        }
    }
}
