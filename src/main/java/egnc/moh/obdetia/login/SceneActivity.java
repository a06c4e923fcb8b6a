package egnc.moh.obdetia.login;

import egnc.moh.base.pages.SimpleStateActivity;

/**
 * A page of an account flow: carries the flow's scene code (extra "key_scene_code", -1 when none)
 * and the id of the Flutter request that opened it (extra "key_flutter").
 */
public abstract class SceneActivity extends SimpleStateActivity {

    protected int scene = -1;

    protected String fromFlutter;

    @Override
    protected void initData() {
        super.initData();
        scene = getIntent().getIntExtra("key_scene_code", -1);
        fromFlutter = getIntent().getStringExtra("key_flutter");
    }

    public int getScene() {
        return scene;
    }

    public String getFromFlutter() {
        return fromFlutter;
    }
}
