package app.player.ui;

import java.lang.reflect.Type;

public class TypeHolder
{
	/**
	 * Computed once when the class loads, then shared.
	 */
	public static Type type =
		new com.google.gson.reflect.TypeToken<TypeHolder>() { }.getType();
}
/* vim: set ft=java ts=4 sw=4 sts=0 noet: */
