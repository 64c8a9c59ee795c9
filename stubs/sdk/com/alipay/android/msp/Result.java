package com.alipay.android.msp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Alipay SDK's result parser. It reads the form that PayTask.pay answers,
 * resultStatus={..};memo={..};result={..}; only status 9000 means paid.
 */
public class Result {

	private String resultStatus = "";
	private String memo = "";

	public Result(String raw) {
		if (raw == null) {
			return;
		}
		Matcher m = Pattern.compile("(\\w+)=\\{([^}]*)\\}").matcher(raw);
		while (m.find()) {
			if ("resultStatus".equals(m.group(1))) {
				resultStatus = m.group(2);
			} else if ("memo".equals(m.group(1))) {
				memo = m.group(2);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getSuccess() {
		return String.valueOf("9000".equals(resultStatus));
	}

	public String getResult() {
		return memo.length() > 0 ? memo : "支付未完成";
	}
}
