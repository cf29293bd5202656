package org.cocos2dx.cpp;

import java.util.HashMap;

/**
 * One notice row. The backend adapts each row to this class, and load_noticeDatas reads it as a
 * map of the row's columns (openDate, closeDate, imgPath, ...).
 */
public class noticeData extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
