package com.welridor.creatr;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: an implementation of an interface that records each call as "method args" and
 * answers 0, false or null.
 */
public class Recorder {
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public volatile long delayMs = 0;

	public <T> T as(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
			StringBuilder call = new StringBuilder(m.getName());
			for (Object arg : args == null ? new Object[0] : args)
				call.append(' ').append(arg);
			calls.add(call.toString());
			if (delayMs > 0)
				Thread.sleep(delayMs);
			if (m.getReturnType() == int.class)
				return 0;
			if (m.getReturnType() == boolean.class)
				return false;
			return null;
		}));
	}

	/** The recorded calls of this method, without the method name. */
	public List<String> of(String method) {
		List<String> found = new ArrayList<String>();
		synchronized (calls) {
			for (String call : calls)
				if (call.equals(method) || call.startsWith(method + " "))
					found.add(call.substring(method.length()).trim());
		}
		return found;
	}

	public static List<String> list(String... items) {
		return Arrays.asList(items);
	}
}
