package app.player.ui;

import java.lang.reflect.Type;

/**
 * Gson target for a backup file of version 0.
 */
public class ExportStructV0
{
	/**
	 * Computed once when the class loads, then shared.
	 */
	public static Type type =
		new com.google.gson.reflect.TypeToken<ExportStructV0>() { }.getType();
}
/* vim: set ft=java ts=4 sw=4 sts=0 noet: */
