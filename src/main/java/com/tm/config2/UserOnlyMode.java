/*
 * User-only personalization mode, which adds nothing to the base description.
 */
package com.tm.config2;

public class UserOnlyMode extends PersonalizationMode
{
	public UserOnlyMode()
	{
		type = ModeType.USER_ONLY;
	}

	@Override
	protected final void appendExtras(final StringBuilder sb)
	{
	}
}
