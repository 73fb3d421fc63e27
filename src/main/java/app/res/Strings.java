/*
 * Gives named text entries fixed int identifiers, some set at declaration and the rest by the
 * static initializer, all drawn from one ascending sequence.
 */
package app.res;

public final class Strings {
	public static final  int abc_action_bar_home_description=  2131820547;
	
	/**
	 * Blank final set to 2131820548 below, between the declared 2131820547 and 2131820549.
	 */
	public static final  int abc_action_bar_up_description;
	public static final  int abc_action_menu_overflow_description=   2131820549;
	
	public static final  int abc_action_mode_done=                   2131820550;
	public static final  int abc_activity_chooser_view_see_all=       2131820551;
	public static final  int abc_activitychooserview_choose_application=   2131820552;
	public static final  int abc_capital_off=                          2131820553;
	public static final  int abc_capital_on=                             2131820554;
	/**
	 * The nine menu shortcut labels plus prepend_shortcut_label are blank finals assigned
	 * 2131820555 to 2131820564 in order, so their values are read at run time, not copied into
	 * callers.
	 */
	public static final  int abc_menu_alt_shortcut_label;
	public static final  int abc_menu_ctrl_shortcut_label;
	public static final  int abc_menu_delete_shortcut_label;
	public static final  int abc_menu_enter_shortcut_label;
	public static final  int abc_menu_function_shortcut_label;
	public static final  int abc_menu_meta_shortcut_label;
	public static final  int abc_menu_shift_shortcut_label;
	public static final  int abc_menu_space_shortcut_label;
	public static final  int abc_menu_sym_shortcut_label;
	public static final  int abc_prepend_shortcut_label;
	public static final  int abc_search_hint=                         2131820565;
	public static final  int abc_searchview_description_clear=          2131820566;
	public static final  int abc_searchview_description_query=         2131820567;
	public static final  int abc_searchview_description_search;
	public static final  int abc_searchview_description_submit=           2131820569;
	public static final  int abc_searchview_description_voice=            2131820570;
	public static final  int abc_shareactionprovider_share_with=           2131820571;
	public static final  int abc_shareactionprovider_share_with_application=  2131820572;
	public static final  int abc_toolbar_collapse_description=                2131820573;
	/**
	 * Declared before search_menu_title but larger: 2131821053 against 2131821025, so declaration
	 * order here does not match value order. Both are compile-time constants well above the abc_
	 * run, which ends at 2131820573.
	 */
	public static final  int status_bar_notification_info_overflow=            2131821053 ;
	public static final  int search_menu_title=                  2131821025 ;

	static {
		abc_action_bar_up_description=       2131820548;
		abc_menu_alt_shortcut_label=               2131820555;
		abc_menu_ctrl_shortcut_label=          2131820556;
		abc_menu_delete_shortcut_label=            2131820557;
		abc_menu_enter_shortcut_label=             2131820558;
		abc_menu_function_shortcut_label=          2131820559;
		abc_menu_meta_shortcut_label=              2131820560;
		abc_menu_shift_shortcut_label=             2131820561;
		abc_menu_space_shortcut_label=             2131820562;
		abc_menu_sym_shortcut_label=               2131820563;
		abc_prepend_shortcut_label=              2131820564;
		// The only searchview entry set here: 2131820568 sits between the declared query at
		// 2131820567 and submit at 2131820569.
		abc_searchview_description_search=          2131820568;
	}
}
