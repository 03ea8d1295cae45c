/*
 * Stand-in for the "Crypto" security provider that older Android platforms held and the
 * JVM under Robolectric lacks. It offers SecureRandom.SHA1PRNG and hands it on to the
 * JDK's SUN provider, so that one seed gives one sequence. The host registers it through
 * stubs/crypto.security (surefire's -Djava.security.properties).
 */
package crypto;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public final class CryptoProvider extends Provider {

	public CryptoProvider() {
		super("Crypto", "1.0", "SHA1PRNG handed on to SUN");
		put("SecureRandom.SHA1PRNG", Sha1Prng.class.getName());
	}

	public static final class Sha1Prng extends SecureRandomSpi {

		private final SecureRandom random;

		public Sha1Prng() throws GeneralSecurityException {
			random = SecureRandom.getInstance("SHA1PRNG", "SUN");
		}

		@Override
		protected void engineSetSeed(byte[] seed) {
			random.setSeed(seed);
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			random.nextBytes(bytes);
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			return random.generateSeed(numBytes);
		}
	}
}
