/*
 * Extends Tomcat's access log valve in two ways: each finished log line has sensitive values
 * masked by regex replacements before the parent valve writes it, and the %u pattern prints a user
 * name taken from request attributes, with Tomcat's default user element as the fallback.
 */
package org.apache.catalina.valves;

import com.adventnet.appmanager.logging.AMLog;

import java.io.CharArrayWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

public class APMAccessLogValve extends AccessLogValve {

	/**
	 * Keys are regular expressions for String.replaceAll and values are replacement strings; the
	 * map is static, so every instance of this valve shares it.
	 */
	public static HashMap<String, String> sensitiveKeyMap = new HashMap<String, String>();

	static {
		// regex of a sensitive "key=value" pair -> masked replacement written to the access log
		sensitiveKeyMap.put("apikey=[a-f0-9]{32}","apikey=****");
		sensitiveKeyMap.put("apiKey=[a-f0-9]{32}","apiKey=****");
		sensitiveKeyMap.put("apikey=[a-zA-Z0-9]{35}","apikey=****");
		sensitiveKeyMap.put("auth_token=[\\p{L}\\p{N}-_\\s]+","auth_token=****");
		sensitiveKeyMap.put("reset_password_token=[A-Za-z0-9]{32}","reset_password_token=****");
		sensitiveKeyMap.put("license.key=APMI_[A-Fa-f0-9]{64}","license.key=****");
		sensitiveKeyMap.put("eeSyncKey=[A-Za-z0-9]{24}","eeSyncKey=****");
	}

	@Override
	public void log(CharArrayWriter inputMsg) {
		try {
			Iterator<String> iter = sensitiveKeyMap.keySet().iterator();
			while(iter.hasNext()){
				final String key = iter.next();
				String input = inputMsg.toString();
				// Each pattern runs on the output of the previous one, in HashMap order; for
				// example, "apikey=" followed by 32 lowercase hex digits becomes "apikey=****".
				input = input.replaceAll(key,sensitiveKeyMap.get(key));
				// Resetting and rewriting the buffer lets the later patterns and super.log see the
				// masked text.
				inputMsg.reset();
				inputMsg.write(input);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		// The parent call sits outside the try, so the line is still written even when a
		// replacement throws.
		super.log(inputMsg);
	}

	/**
	 * write user
	 */
	protected static class UserElement implements AccessLogElement {
		@Override
		public void addElement(CharArrayWriter buf, Date date, Request request,
							   Response response, long time) {
			try {
				if (request == null) {
					buf.append('-');
				} else {
					// The APM attribute is checked before the ITOM attribute, so it wins when both
					// are set.
					if (request.getAttribute("request.apm.usernameforaccesslogs") != null) {
						String userName = String.valueOf(request.getAttribute("request.apm.usernameforaccesslogs"));
						if (userName != null) {
							escapeAndAppend(userName, buf);
						} else {
							buf.append('-');
						}
					} else if(request.getAttribute("request.itom.username") != null){
						String userName = String.valueOf(request.getAttribute("request.itom.username"));
						if (userName != null) {
							escapeAndAppend(userName, buf);
						}
					}else {
						// fall back to Tomcat's default user element
						new AbstractAccessLogValve.UserElement().addElement(buf, date, request, response, time);
					}
				}
			} catch (Exception e) {
				AMLog.debug("APMAccessLogValve :: UserElement.addElement() :: Exception - " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	@Override
	protected AccessLogElement createAccessLogElement(char pattern) {
		// Only the 'u' pattern is overridden; every other pattern character keeps the parent's
		// element.
		switch (pattern) {
			case 'u': // user
				return new UserElement();

			default:
				return super.createAccessLogElement(pattern);
		}
	}
}
