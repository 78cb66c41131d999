package app.player.ui;

import java.util.List;

import jp.gr.java_conf.dbit.cndplayer.DirInfo;

/**
 * Subclass fixing the type argument to List<DirInfo>. The owner argument is not stored.
 */
public class DirInfoListType extends c.c.d.b0.a_2<List<DirInfo>> {
    public DirInfoListType(BrowserFragment owner) {
        }
    }
