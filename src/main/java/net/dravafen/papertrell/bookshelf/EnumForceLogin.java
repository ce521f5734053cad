package net.dravafen.papertrell.bookshelf;

/**
 * Actions that can ask a logged-out user to log in. CustomBookShelfUtils.doShowFoceLogin asks for
 * login when the action's type is at least PapyrusConst.FORCE_LOGIN_TYPE (set from the shelf's
 * ForceLoginType), so a higher setting forces login for fewer actions.
 */
public enum EnumForceLogin
{
	OPENTITLE(1), DOWNLOAD(2), OPENLIBRARY(3), MBLURBLIKELOVE(4), MBLURBCOMMENT(5);

	private int loginType;

	private EnumForceLogin(int loginType)
	{
		this.loginType = loginType;
	}

	public int getLoginType()
	{
		return loginType;
	}
}
