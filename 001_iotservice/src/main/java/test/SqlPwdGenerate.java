/*
 * Prints a password, its AESCrypt-encrypted hex string, and the text got back by decoding,
 * decrypting and unpadding that hex, as a round-trip check.
 */
package test;

import util.AESCrypt;

public class SqlPwdGenerate {

	public static void main(String[] args) {
		String pwd  = "YOUR_DB_PASSWORD";
		System.out.println("password:" +pwd);
		byte[] bCrypt = AESCrypt.HFEncrypt(pwd.getBytes());
		String strCrypt = AESCrypt.byteToHexString(bCrypt);
		System.out.println("strCrypt:" + strCrypt);
		byte[] b = AESCrypt.HFDecrypt(AESCrypt.hexStringToByte(strCrypt));
		b = AESCrypt.unPadding(b);
		String decrypt = new String(b);
		System.out.println("decrypt:" + decrypt);

	}

}
