/*
 * Gson type token that describes a List of DirInfo for generic deserialization.
 */
package app.player.ui;

import java.util.List;

import jp.gr.java_conf.dbit.cndplayer.DirInfo;

public class DirInfoListType extends com.google.gson.reflect.TypeToken<List<DirInfo>> {
    /**
     * The owner argument is accepted but never stored or used.
     */
    public DirInfoListType(BrowserFragment owner) {
        }
    }
