/*
 * Refuses each class in a stream before it is loaded unless its name starts with an allowed
 * package prefix; BiteReciever uses it to rebuild reassembled objects.
 */
package com.torvitix.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An object stream that reads only the classes the server's messages are made of:
 * the protocol's and this client's own, the java.lang, java.util and java.net values they hold,
 * and the session key and sealed objects of javax.crypto.
 */
public class MessageInputStream extends ObjectInputStream {
	private static final String[] MESSAGE_PACKAGES = {"edu.taldetor.hep.panda.", "com.torvitix.", "koala.plugin.",
			"java.lang.", "java.util.", "java.net.", "javax.crypto."};

	public MessageInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		// Array descriptors lose their brackets and element marker, so "[Ljava.lang.String;" is
		// checked as "java.lang.String;" and "[[I" as "I"; plain class names pass unchanged.
		String name = desc.getName().replaceFirst("^\\[+L?", "");
		boolean message = name.length() == 1; // an array of a primitive type
		// Prefix matching also admits subpackages of each listed package.
		for (String prefix : MESSAGE_PACKAGES) message |= name.startsWith(prefix);
		if (!message) throw new InvalidClassException(desc.getName(), "not a message class");
		return super.resolveClass(desc);
	}
}
