/*
 * Default message bundle for member-management results, keyed membermanager.001 to 008: signup
 * success and failure, duplicate or malformed email, generic errors, and profile-update outcomes.
 */
package com.weldatra.member.resource;

import java.util.ListResourceBundle;

public class MemberManagerRes extends ListResourceBundle {
	@Override
	protected Object[][] getContents() {
		return  contents;
	}

	static final Object[][] contents = {
		{"membermanager.001", "회원가입이 정상적으로 처리되었습니다." },
		{"membermanager.002", "회원가입 처리중 오류가 발생 하였습니다." },
		{"membermanager.003", "이미 등록된 이메일 입니다." },
		{"membermanager.004", "정상" },
		{"membermanager.005", "예외 오류가 발생하였습니다." },
		{"membermanager.006", "잘못된 형식의 이메일입니다." },
		{"membermanager.007", "회원정보를 수정하였습니다." },
		{"membermanager.008", "회원 정보수정중 오류가 발생하였습니다." }
	};
}
