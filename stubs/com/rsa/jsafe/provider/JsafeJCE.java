// Stand-in for the RSA crypto library's JCE provider, which no registry serves; every service
// asked through it is handed on to BouncyCastle's provider.
package com.rsa.jsafe.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class JsafeJCE extends Provider
{
	private static final Provider BOUNCY_CASTLE = new BouncyCastleProvider();

	public JsafeJCE()
	{
		super("JsafeJCE", "1.0", "Hands on to BouncyCastle");
	}

	@Override
	public synchronized Service getService(String type, String algorithm)
	{
		final Service service = BOUNCY_CASTLE.getService(type, algorithm);
		if (null == service)
			return null;
		return new Service(this, type, algorithm, service.getClassName(), null, null)
		{
			@Override
			public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException
			{
				return service.newInstance(constructorParameter);
			}
		};
	}
}
