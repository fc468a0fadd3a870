/*
 * Maps integer slot numbers to Android resource ids. getModelResource picks raw model files and
 * getTextureResourceId picks drawables, each by the slot's position in an array that is rebuilt on
 * every call. Texture slots that have both Japanese and English artwork are resolved through
 * get2dResourceByLocale, which reads the static m_LocaleFlag set by setLocaleFlag, so the flag has
 * to be set before any lookup that should reflect it. Both lookups log an out-of-range slot and
 * return -1 instead of throwing. getDogTexIdNum is a separate table that maps a type code and an
 * attribute to one of two counts.
 */
package jp.torletor.cat;

import android.util.Log;

public class ResourceManager {

	/**
	 * Static, so one setting serves every caller in the process. True picks the _jp drawable of
	 * each paired texture entry and false picks the _en one; it starts false, so English art is
	 * returned until setLocaleFlag(true) is called.
	 */
	private static boolean m_LocaleFlag = false;
	/**
	 * Affects only lookups made afterward. Ids already returned by getTextureResourceId keep
	 * whichever variant was current when they were fetched.
	 */
	public static void setLocaleFlag(boolean localeFlag)
	{m_LocaleFlag = localeFlag;}
	
	/**
	 * Returns the raw resource for model slot Num, where slot n is model_nn for n from 0 to 67.
	 * Any other Num, including a negative one, yields -1 after a log line.
	 */
	public static int getModelResource(int Num){
		// Holds 68 ids in slot order and is rebuilt on each call. A new model has to be appended
		// at the end so that existing slot numbers keep pointing at the same files.
		final int id[] = {
				R.raw.model_00, R.raw.model_01, R.raw.model_02, R.raw.model_03,
				R.raw.model_04, R.raw.model_05, R.raw.model_06, R.raw.model_07,
				R.raw.model_08, R.raw.model_09, R.raw.model_10, R.raw.model_11,
				R.raw.model_12, R.raw.model_13, R.raw.model_14, R.raw.model_15,
				R.raw.model_16, R.raw.model_17, R.raw.model_18, R.raw.model_19,
				R.raw.model_20, R.raw.model_21, R.raw.model_22, R.raw.model_23,
				R.raw.model_24, R.raw.model_25, R.raw.model_26, R.raw.model_27,
				R.raw.model_28, R.raw.model_29, R.raw.model_30, R.raw.model_31,
				R.raw.model_32, R.raw.model_33, R.raw.model_34, R.raw.model_35,
				R.raw.model_36, R.raw.model_37, R.raw.model_38, R.raw.model_39,
				R.raw.model_40, R.raw.model_41, R.raw.model_42, R.raw.model_43,
				R.raw.model_44, R.raw.model_45, R.raw.model_46, R.raw.model_47,
				R.raw.model_48, R.raw.model_49, R.raw.model_50, R.raw.model_51,
				R.raw.model_52, R.raw.model_53, R.raw.model_54, R.raw.model_55,
				R.raw.model_56, R.raw.model_57, R.raw.model_58, R.raw.model_59,
				R.raw.model_60, R.raw.model_61, R.raw.model_62, R.raw.model_63,
				R.raw.model_64, R.raw.model_65, R.raw.model_66, R.raw.model_67,
		};
		try{
			// An index outside 0..67 throws ArrayIndexOutOfBoundsException. The catch below turns
			// that into a log line and a -1 result, so callers never see the exception.
			return id[Num];
		}
		catch (Exception e){
			// Logs the rejected slot under the tag testpas, so a bad caller index can be found in
			// logcat; the stack trace follows.
			Log.d("testpas","getModelResource!!num:" + Num);
			e.printStackTrace();
		}	
		// Reached only when the array access threw, so -1 here marks a failed lookup rather than a
		// resource.
		return -1;
	}
	
	/**
	 * Chooses one of a pair of drawable ids by the current m_LocaleFlag: true returns the first
	 * (_jp) argument and false the second (_en). It is called while the texture array is being
	 * built, so the flag is read at lookup time, not once at startup.
	 */
	private static int get2dResourceByLocale(int textureId_jp,int textureId_en){
		return m_LocaleFlag ? textureId_jp : textureId_en;
	}
	
	/**
	 * Returns the drawable resource for texture slot Num and handles an out-of-range slot the same
	 * way getModelResource does. Because every locale pair is re-evaluated on each call, the same
	 * Num can return a different id after setLocaleFlag changes the flag.
	 */
	public static int getTextureResourceId(int Num){
		// Slot numbers are array positions, so inserting or removing an entry shifts every later
		// slot. Cats come first, four per cat (base, two eyes, fur), except cat70, which has no
		// fur entry: cat60 is 24 to 27, cat70 is 28 to 30, and cat80 starts at 31 instead of 32.
		// The two shadow_cat copies fill 47 and 48, items run from 49 (water) to 70 (vacume), and
		// title is 71. Repeated ids such as ad, chara_menu00 and menu_00 still each take their own
		// slot.
		final int id[] = {
				//cat
				R.drawable.cat00_00,
				R.drawable.cat00_eye00,
				R.drawable.cat00_eye01,
				R.drawable.cat00_fur_00,
				R.drawable.cat10_00,
				R.drawable.cat10_eye00,
				R.drawable.cat10_eye01,
				R.drawable.cat10_fur_00,
				R.drawable.cat20_00,
				R.drawable.cat20_eye00,
				R.drawable.cat20_eye01,
				R.drawable.cat20_fur_00,
				R.drawable.cat30_00,
				R.drawable.cat30_eye00,
				R.drawable.cat30_eye01,
				R.drawable.cat30_fur_00,
				R.drawable.cat40_00,
				R.drawable.cat40_eye00,
				R.drawable.cat40_eye01,
				R.drawable.cat40_fur_00,
				R.drawable.cat50_00,
				R.drawable.cat50_eye00,
				R.drawable.cat50_eye01,
				R.drawable.cat50_fur_00,
				R.drawable.cat60_00,
				R.drawable.cat60_eye00,
				R.drawable.cat60_eye01,
				R.drawable.cat60_fur_00,
				R.drawable.cat70_00,
				R.drawable.cat70_00_eye_00,
				R.drawable.cat70_00_eye_01,
				R.drawable.cat80_00,
				R.drawable.cat80_eye00,
				R.drawable.cat80_eye01,
				R.drawable.cat80_fur_00,
				R.drawable.cat90_00,
				R.drawable.cat90_eye00,
				R.drawable.cat90_eye01,
				R.drawable.cat90_fur_00,
				R.drawable.cat100_00,
				R.drawable.cat100_eye00,
				R.drawable.cat100_eye01,
				R.drawable.cat100_fur_00,
				R.drawable.cat110_00,
				R.drawable.cat110_eye00,
				R.drawable.cat110_eye01,
				R.drawable.cat110_fur_00,
				R.drawable.shadow_cat,
				R.drawable.shadow_cat,
				
				//item
				R.drawable.water,
				R.drawable.milk,
				R.drawable.food,
				R.drawable.food01,
				R.drawable.food02,
				R.drawable.ball_t,
				R.drawable.ball_s,
				R.drawable.beachball,
				R.drawable.balloon,
				R.drawable.gomi_tex,
				R.drawable.gomi_tex01,
				R.drawable.board,
				R.drawable.board_shadow,
				R.drawable.roller,
				R.drawable.coin,
				R.drawable.g_field,
				R.drawable.g_road,
				R.drawable.g_wall,
				R.drawable.pencil,
				R.drawable.puddle,
				R.drawable.splash,
				R.drawable.vacume,
				
				//2d
				R.drawable.title,
				get2dResourceByLocale(R.drawable.menu_icon_jp, R.drawable.menu_icon_en),
				R.drawable.clock,
				R.drawable.dog_menu00,
				R.drawable.dog_menu01,
				R.drawable.dog_menu02,
				R.drawable.dog_menu03,
				R.drawable.dog_menu04,
				R.drawable.dog_menu05,
				R.drawable.result,
				get2dResourceByLocale(R.drawable.result_txt_jp, R.drawable.result_txt_en),
				R.drawable.bg_01,
				R.drawable.bg_02,
				R.drawable.bg_03,
				R.drawable.bg_04,
				R.drawable.bg_05,
				get2dResourceByLocale(R.drawable.help1_jp,R.drawable.help1_en),
				get2dResourceByLocale(R.drawable.help_01_jp, R.drawable.help_01_en),
				get2dResourceByLocale(R.drawable.help_02_jp, R.drawable.help_02_en),
				get2dResourceByLocale(R.drawable.help_03_jp, R.drawable.help_03_en),
				get2dResourceByLocale(R.drawable.help_04_jp, R.drawable.help_04_en),
				get2dResourceByLocale(R.drawable.score_jp, R.drawable.score_en),
				R.drawable.item_icon00,
				R.drawable.item_icon00_01,
				R.drawable.item_icon01,
				R.drawable.menu_icon01_en,
				R.drawable.menu_icon02,
				R.drawable.menu_icon03,
				R.drawable.menu_icon_2,
				R.drawable.menu_icon04,
				R.drawable.menu_icon05,
				R.drawable.avatardog_menu00,
				R.drawable.avatardog_menu01,
				R.drawable.avatardog_menu02,
				R.drawable.avatardog_menu03,
				R.drawable.avatardog_menu04,
				R.drawable.avatardog_menu05,
				R.drawable.avatardog_menu06,
				R.drawable.avatardog_menu07,
				R.drawable.avatardog_menu08,
				R.drawable.avatardog_menu09,
				get2dResourceByLocale(R.drawable.purchase_jp, R.drawable.purchase_en),
				R.drawable.chara_menu00,
				R.drawable.ad,
				R.drawable.ad,
				R.drawable.addon_botton,
				R.drawable.ad00,
				R.drawable.ad01,
				R.drawable.ad02,
				R.drawable.ad03,
				R.drawable.ad04,
				get2dResourceByLocale(R.drawable.ad05_jp, R.drawable.ad05_en),
				R.drawable.ad07,
				get2dResourceByLocale(R.drawable.ad08_jp, R.drawable.ad08_en),
				get2dResourceByLocale(R.drawable.ad09_jp, R.drawable.ad09_en),
				R.drawable.ad10,
				R.drawable.ad11,
				R.drawable.ad12,
				R.drawable.ad13,
				R.drawable.ad14,
				R.drawable.ad15,
				R.drawable.moregames,
				get2dResourceByLocale(R.drawable.push_jp,R.drawable.push_en),
				get2dResourceByLocale(R.drawable.dog_menu2_jp, R.drawable.dog_menu2_en),
				get2dResourceByLocale(R.drawable.flame_jp, R.drawable.flame_en),
				
				//icon
				R.drawable.head_icon,
				R.drawable.foot_icon,
				R.drawable.body_icon,
				R.drawable.acce_icon,
				
				//stage
				R.drawable.room_thumbnail,
				get2dResourceByLocale(R.drawable.park_thumbnail_jp, R.drawable.park_thumbnail_en),
				
				//stage
				R.drawable.back00,
				R.drawable.back01,
				R.drawable.back02,
				R.drawable.bed_back,
				R.drawable.bed_floor00,
				R.drawable.bed_wall_00,
				R.drawable.bed_wall_01,
				R.drawable.field00,
				R.drawable.field01,
				R.drawable.field02,
				R.drawable.field02_2,
				R.drawable.floor00,
				R.drawable.floor01,
				R.drawable.floor02,
				R.drawable.floor03,
				R.drawable.floor04,
				R.drawable.floor05,
				R.drawable.floor06,
				R.drawable.furniture00,
				R.drawable.furniture01,
				R.drawable.furniture02,
				R.drawable.furniture03,
				R.drawable.furniture04,
				R.drawable.furniture05,
				R.drawable.furniture06,
				R.drawable.furniture07,
				R.drawable.wall00,
				R.drawable.wall01,
				R.drawable.wall02,
				R.drawable.wall03,
				R.drawable.wall04,
				R.drawable.wall05,
				R.drawable.wall06,
				R.drawable.window,
				R.drawable.window00,
				R.drawable.window01,
				R.drawable.window02,
				R.drawable.window03,
				R.drawable.window04,
				R.drawable.window05,
				R.drawable.window06,
				R.drawable.yacht,
				
				R.drawable.bed00_00,
				R.drawable.bed01_00,
				R.drawable.bed01_01,
				R.drawable.bed01_02,
				R.drawable.bed02_00,
				R.drawable.bed02_01,
				R.drawable.bed02_02,
				R.drawable.bed03_00,
				R.drawable.bed03_01,
				R.drawable.bed03_02,
				R.drawable.bed04_00,
				R.drawable.bed04_01,
				R.drawable.bed04_02,
				R.drawable.bed05_00,
				R.drawable.bed05_01,
				R.drawable.bed05_02,
				R.drawable.bed06_00,
				R.drawable.bed06_01,
				R.drawable.bed06_02,
				R.drawable.bed07_00,
				R.drawable.bed08_00,
				R.drawable.bed_shadow,
				R.drawable.fu_shadow,
				R.drawable.acce000,
				R.drawable.acce001,
				R.drawable.acce002,
				R.drawable.backle000,
				R.drawable.backle001,
				R.drawable.backle002,
				R.drawable.backle003,
				R.drawable.body000,
				R.drawable.body001,
				R.drawable.body002,
				R.drawable.body003,
				R.drawable.body004,
				R.drawable.body005,
				R.drawable.body006,
				R.drawable.body007,
				R.drawable.body008,
				R.drawable.body009,
				R.drawable.body010,
				R.drawable.body011,
				R.drawable.body012,
				R.drawable.body013,
				R.drawable.body014,
				R.drawable.body015,
				R.drawable.body016,
				R.drawable.body017,
				R.drawable.body018,
				R.drawable.color000,
				R.drawable.color001,
				R.drawable.color002,
				R.drawable.color003,
				R.drawable.color004,
				R.drawable.color005,
				R.drawable.color006,
				R.drawable.color007,
				R.drawable.color008,
				R.drawable.color009,
				R.drawable.color010,
				R.drawable.color011,
				R.drawable.color012,
				R.drawable.color013,
				R.drawable.color014_00,
				R.drawable.color014_01,
				R.drawable.color015_00,
				R.drawable.color015_01,
				R.drawable.color016,
				R.drawable.color017,
				R.drawable.color018,
				R.drawable.foot000,
				R.drawable.foot001,
				R.drawable.foot002,
				R.drawable.foot003,
				R.drawable.foot004,
				R.drawable.foot005,
				R.drawable.foot006,
				R.drawable.foot007,
				R.drawable.foot008,
				R.drawable.foot009,
				R.drawable.foot010,
				R.drawable.foot011,
				R.drawable.foot012,
				R.drawable.foot013,
				R.drawable.foot014,
				R.drawable.foot015,
				R.drawable.foot016,
				R.drawable.foot017,
				R.drawable.foot018,
				R.drawable.head000,
				R.drawable.head001,
				R.drawable.head002,
				R.drawable.head003,
				R.drawable.head004,
				R.drawable.head005,
				R.drawable.head006,
				R.drawable.head007,
				R.drawable.head008,
				R.drawable.carton00,
				R.drawable.carton01,
				R.drawable.cat_funi_00,
				R.drawable.cat_funi_01,
				R.drawable.cat_funi_02,
				R.drawable.cat_funi_03,
				R.drawable.cat_funi_04,
				R.drawable.cat_funi_05,
				R.drawable.chair_00_00,
				R.drawable.chair_00_01,
				R.drawable.chair_00_02,
				R.drawable.chair_01_00,
				R.drawable.chair_01_01,
				R.drawable.chair_01_02,
				R.drawable.chair_02_00,
				R.drawable.chair_02_01,
				R.drawable.chair_02_02,
				R.drawable.cush00_00,
				R.drawable.cush00_01,
				R.drawable.cush00_02,
				R.drawable.cush01_00,
				R.drawable.cush01_01,
				R.drawable.cush01_02,
				R.drawable.cush02_00,
				R.drawable.cush02_01,
				R.drawable.cush02_02,
				R.drawable.light00,
				R.drawable.light01_00,
				R.drawable.light01_01,
				R.drawable.light01_02,
				R.drawable.light02_00,
				R.drawable.light02_01,
				R.drawable.light02_02,
				R.drawable.light03_00,
				R.drawable.light03_01,
				R.drawable.light03_02,
				R.drawable.light04_00,
				R.drawable.light04_01,
				R.drawable.light04_02,
				R.drawable.light05_00,
				R.drawable.light05_01,
				R.drawable.marker00,
				R.drawable.marker01,
				R.drawable.object_00,
				R.drawable.object_01,
				R.drawable.rug00_00,
				R.drawable.rug00_01,
				R.drawable.rug00_02,
				R.drawable.rug00_03,
				R.drawable.rug01_00,
				R.drawable.rug01_01,
				R.drawable.rug01_02,
				R.drawable.rug02_00,
				R.drawable.rug02_01,
				R.drawable.rug02_02,
				R.drawable.shelf00_00,
				R.drawable.shelf00_01,
				R.drawable.shelf00_02,
				R.drawable.shelf01_00,
				R.drawable.shelf01_01,
				R.drawable.shelf01_02,
				R.drawable.shelf02_00,
				R.drawable.shelf02_01,
				R.drawable.shelf02_02,
				R.drawable.shelf03_00,
				R.drawable.shelf03_01,
				R.drawable.sofa00_00,
				R.drawable.sofa00_01,
				R.drawable.sofa00_02,
				R.drawable.sofa01_00,
				R.drawable.sofa01_01,
				R.drawable.sofa01_02,
				R.drawable.sofa02_00,
				R.drawable.sofa02_01,
				R.drawable.sofa02_02,
				R.drawable.sofa03_00,
				R.drawable.sofa03_01,
				R.drawable.table00_00,
				R.drawable.table00_01,
				R.drawable.table00_02,
				R.drawable.table01_00,
				R.drawable.table01_01,
				R.drawable.table01_02,
				R.drawable.table02_00,
				R.drawable.table02_01,
				R.drawable.table02_02,
				R.drawable.table03_00,
				R.drawable.table03_01,
				R.drawable.wood_box00,
				R.drawable.wood_box01,
				R.drawable.effect02,
				
				R.drawable.emotion,
				
				//garden
				R.drawable.ga_back00,
				R.drawable.ga_back04_00,
				R.drawable.ga_back04_01,
				R.drawable.ga_back04_02,
				R.drawable.ga_field02,
				R.drawable.ga_flowers_l00,
				R.drawable.ga_flowers_l01,
				R.drawable.ga_flowers_l02,
				R.drawable.ga_flowers00,
				R.drawable.ga_flowers01,
				R.drawable.ga_flowers02,
				R.drawable.ga_renga,
				R.drawable.ga_tunagi,
				R.drawable.ga_wall00,
				R.drawable.ga_wall01,
				R.drawable.ga_wall02,
				R.drawable.ga_wall03,
				R.drawable.ga_weed_shadow,

				R.drawable.item_icon_flower,
				get2dResourceByLocale(R.drawable.flame_event00_jp, R.drawable.flame_event00_en),
				get2dResourceByLocale(R.drawable.help_05_jp, R.drawable.help_05_en),
				get2dResourceByLocale(R.drawable.help_06_jp, R.drawable.help_06_en),
				get2dResourceByLocale(R.drawable.help_07_jp, R.drawable.help_07_en),
				get2dResourceByLocale(R.drawable.help_08_jp, R.drawable.help_08_en),
				get2dResourceByLocale(R.drawable.help_09_jp, R.drawable.help_09_en),
				get2dResourceByLocale(R.drawable.help_10_jp, R.drawable.help_10_en),
				get2dResourceByLocale(R.drawable.help_11_jp, R.drawable.help_11_en),
				get2dResourceByLocale(R.drawable.help_12_jp, R.drawable.help_12_en),
				get2dResourceByLocale(R.drawable.help_13_jp, R.drawable.help_13_en),
				
				get2dResourceByLocale(R.drawable.game_thum_jp, R.drawable.game_thum_en),
				get2dResourceByLocale(R.drawable.menu_00_jp, R.drawable.menu_00_en),
				R.drawable.chara_menu00,
				get2dResourceByLocale(R.drawable.item_icon_jp, R.drawable.item_icon_en),
				
				R.drawable.effect00,
				R.drawable.effect01,
				
				get2dResourceByLocale(R.drawable.cat_menu00_jp, R.drawable.cat_menu00_en),
				get2dResourceByLocale(R.drawable.rearrange_jp, R.drawable.rearrange_en),
				
				R.drawable.item_icon_table,
				R.drawable.item_icon_chair,
				R.drawable.item_icon_sofa,
				R.drawable.item_icon_shelf01,
				R.drawable.item_icon_shelf02,
				R.drawable.item_icon_light,
				R.drawable.item_icon_cat_int,
				R.drawable.item_icon_rug,
				R.drawable.item_icon_cushion,
				R.drawable.item_icon_bed,
				R.drawable.item_icon_plant,
				R.drawable.item_icon_other,
				get2dResourceByLocale(R.drawable.menu_01_jp, R.drawable.menu_01_en),

				get2dResourceByLocale(R.drawable.menu_00_jp, R.drawable.menu_00_en),
				get2dResourceByLocale(R.drawable.menu_00_jp, R.drawable.menu_00_en),
				get2dResourceByLocale(R.drawable.menu_00_jp, R.drawable.menu_00_en),
				get2dResourceByLocale(R.drawable.menu_00_jp, R.drawable.menu_00_en),
				get2dResourceByLocale(R.drawable.menu_00_jp, R.drawable.menu_00_en),
				get2dResourceByLocale(R.drawable.menu_00_jp, R.drawable.menu_00_en),
				get2dResourceByLocale(R.drawable.menu_00_jp, R.drawable.menu_00_en),
				get2dResourceByLocale(R.drawable.menu_00_jp, R.drawable.menu_00_en),
				get2dResourceByLocale(R.drawable.menu_00_jp, R.drawable.menu_00_en),
				get2dResourceByLocale(R.drawable.menu_00_jp, R.drawable.menu_00_en),
				
				get2dResourceByLocale(R.drawable.text_brush_jp, R.drawable.text_brush_en),
				get2dResourceByLocale(R.drawable.text_care_jp, R.drawable.text_care_en),
				get2dResourceByLocale(R.drawable.text_cleaner_jp, R.drawable.text_cleaner_en),
				get2dResourceByLocale(R.drawable.text_drink_jp, R.drawable.text_drink_en),
				get2dResourceByLocale(R.drawable.text_flower_jp, R.drawable.text_flower_en),
				get2dResourceByLocale(R.drawable.text_food_jp, R.drawable.text_food_en),
				get2dResourceByLocale(R.drawable.text_shampoo_jp, R.drawable.text_shampoo_en),
				get2dResourceByLocale(R.drawable.text_toy_jp, R.drawable.text_toy_en),

		};
		try{
			// Num outside the array's length, or below zero, is caught below, so the method
			// returns -1 instead of throwing.
			return id[Num];
		}
		catch (Exception e){
			// Same tag as the model lookup, so both kinds of bad slot show up together in logcat,
			// each with its stack trace.
			Log.d("testpas","getTextureResourceId!!num:" + Num);
			e.printStackTrace();
		}	
		// Reached only after the array access failed, so -1 marks a failed lookup.
		return -1;
	}
	
	/**
	 * Returns a count for a type code from 1 to 8: the first of the pair when attri is 0 and the
	 * second for any other attri. In every case the second is twice the first. For example, type 3
	 * gives 12 with attri 0 and 24 with attri 1.
	 */
	private static int getDogTexIdNum(int type,int i,int attri){
		int startNum = 0;
		int endNum = 0;
		// Type codes outside 1 to 8 match no case, so both counts stay 0 and the method returns 0
		// whatever attri is.
		switch(type){
		case 1:
			startNum = 4;
			endNum = 8;
			break;
		case 2:
			startNum = 8;
			endNum = 16;
			break;
		case 3:
			startNum = 12;
			endNum = 24;
			break;
		case 4:
			startNum = 14;
			endNum = 28;
			break;
		case 5:
			startNum = 18;
			endNum = 36;
			break;
		case 6:
			startNum = 20;
			endNum = 40;
			break;
		case 7:
			startNum = 24;
			endNum = 48;
			break;
		case 8:
			startNum = 28;
			endNum = 56;
			break;
		}
		return attri==0 ? startNum:endNum;
	}
}
