package stubs.servers;

import com.ca.arcflash.webservice.AxisFault;
import com.ca.arcflash.webservice.FlashServiceErrorCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

/**
 * Stand-in support, not a server itself: the log-in of a caller's HTTP session, as the remote
 * servers keep it. A log-in sets a session cookie (the program's clients keep their session), and
 * calls that need it are refused with the fault codes of FlashServiceErrorCode.
 */
public abstract class Login {
	private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();
	private static final String COOKIE = "STANDIN";

	@Resource
	protected WebServiceContext ctx;

	static String prop(String name, String dflt) {
		return System.getProperty("stubs." + name, dflt);
	}

	static void log(String who, String what) {
		System.out.println("[" + who + "] " + what);
	}

	/** Logs the session in when ok, else ends in a log-in fault. @return 0 */
	protected int login(boolean ok, String what) {
		if (!ok)
			throw AxisFault.fromAxisFault("Invalid " + what, FlashServiceErrorCode.Common_LoginFailed);
		String id = UUID.randomUUID().toString();
		SESSIONS.add(getClass().getName() + id);
		Map<String, List<String>> h = new HashMap<String, List<String>>();
		h.put("Set-Cookie", Collections.singletonList(COOKIE + "=" + id));
		ctx.getMessageContext().put(MessageContext.HTTP_RESPONSE_HEADERS, h);
		return 0;
	}

	/** Refuses the call unless the caller's session logged in to this service. */
	@SuppressWarnings("unchecked")
	protected void check() {
		Map<String, List<String>> h = (Map<String, List<String>>) ctx.getMessageContext()
				.get(MessageContext.HTTP_REQUEST_HEADERS);
		if (h != null)
			for (Map.Entry<String, List<String>> e : h.entrySet())
				if ("Cookie".equalsIgnoreCase(e.getKey()))
					for (String v : e.getValue())
						for (String c : v.split(";"))
							if (c.trim().startsWith(COOKIE + "=")
									&& SESSIONS.contains(getClass().getName() + c.trim().substring(COOKIE.length() + 1)))
								return;
		throw AxisFault.fromAxisFault("The session has not logged in", FlashServiceErrorCode.Common_NotLoggedIn);
	}
}
