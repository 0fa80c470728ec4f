/*
 * Hosts every page as a fragment in one container of a single activity and carries out the
 * navigation calls that pages make through webViewFragment.ResultListener. manageFragment does the
 * core work: for a tag that already exists it shows or hides that fragment, and otherwise it
 * builds a CommonFragment from the class name that RouterUtil gives. If that fails, it builds a
 * webViewFragment for a network or asset url. Two shared lists track the pages: creatPageList
 * holds the tags opened through createPage, and frList holds the navigation order. backPage,
 * removePage and closeAllpage keep both lists in step with fragment removals. The hardware back
 * key is turned into a local broadcast addressed to the visible page.
 */
package com;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.webkit.URLUtil;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.plugin.youmeng;
import com.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class webViewCollector extends AppCompatActivity implements webViewFragment.ResultListener {
    /**
     * Holds the transaction most recently started by setAnimation; each navigation overwrites it
     * before committing.
     */
    private FragmentTransaction fTransaction;
    /**
     * Posts the 300 ms delayed removals that let exit animations finish before fragments are
     * destroyed.
     */
    private Handler handler = new Handler();
    /**
     * Tags opened through createPage; such pages are spared the cleanup in manageFragment and are
     * re-shown without animation unless a slide-out is asked for.
     */
    private List<String> creatPageList = new ArrayList<>();
    /**
     * Navigation order of page tags; the last entry is treated as the top page, and backPage
     * returns to the entry before the current page's (a page created hidden may follow it).
     */
    private List<String> frList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The first page has tag "index", which is special: showing another page never hides it.
        createPage("index.html", "index", "", 0, 0, true, "none");
    }


    /**
     * Returns true when any fragment in the manager carries exactly this tag.
     */
    private boolean fragmentIsExist(String FragmentTag) {
        boolean chk = false;
        List<Fragment> frlist = getSupportFragmentManager().getFragments();
        for (Fragment fragment : frlist) {
            if (fragment.getTag().equals(FragmentTag)) {
                chk = true;
                break;
            }
        }
        return chk;
    }

    /**
     * Starts a new transaction and stores it in fTransaction; the caller must add its operations
     * and commit. "none" keeps the defaults, "" behaves like slide-in-right, and unknown names get
     * TRANSIT_NONE.
     */
    private FragmentTransaction setAnimation(String animation) {
        fTransaction = getSupportFragmentManager().beginTransaction();
        if (!animation.equals("none")) {
            if (animation.equals("slide-in-right") || animation.equals("")) {
                fTransaction.setCustomAnimations(R.anim.slide_right_in, R.anim.budong);
            } else if (animation.equals("slide-out-right")) {

                fTransaction.setCustomAnimations(R.anim.budong, R.anim.slide_right_out);
            } else if (animation.equals("fade-in")) {
                fTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            } else {
                fTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            }
        }
        return fTransaction;
    }

    /**
     * Walks every fragment and keeps the last visible one in the manager's list order, so a page
     * shown over the always-visible index wins; returns null when none is visible.
     */
    protected Fragment getCurrentFragment() {
        Fragment currentFragment = null;
        List<Fragment> frlist = getSupportFragmentManager().getFragments();
        for (Fragment ft : frlist) {
            if (ft.isVisible()) {
                currentFragment = ft;
            }
        }
        return currentFragment;
    }


    @Override
    public void navigateTo(String pageUrl, String pageTag, String JsonParam, String animationType) {

        // Opens or re-shows a page without insets, always visible, and without recording it in
        // creatPageList.
        manageFragment(pageUrl, pageTag, JsonParam, 0, 0, true, animationType);
    }

    @Override
    public void removePage(String pageTag, String animationType) {

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(pageTag);

        // Both lists are cleared before the null check, so the bookkeeping is dropped even when no
        // fragment has this tag.
        if (creatPageList.indexOf(pageTag) > -1) {
            creatPageList.remove(pageTag);
        }
        if (frList.indexOf(pageTag) > -1) {
            frList.remove(pageTag);
        }

        if (fragment == null) return;
        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    @Override
    public void hidePage(String pageTag, String animationType) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(pageTag);

        // Here an empty type means no animation, unlike manageFragment, where "" becomes
        // slide-in-right.
        if (animationType.equals("") || animationType.equals("none")) {
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
            }
        } else {
            if (fragment != null) {
                fTransaction = setAnimation(animationType);
                fTransaction.hide(fragment).commitAllowingStateLoss();
            }
        }


    }

    @Override
    public void backPage() {

        try {
            Fragment fragment = getCurrentFragment();
            // Needs the current page in frList with an entry before it; otherwise get throws and
            // the catch below abandons the whole back step.
            Fragment pFrg = getSupportFragmentManager().findFragmentByTag(frList.get(frList.indexOf(fragment.getTag()) - 1));

            // The current page slides out while the previous entry is shown in the same
            // transaction.
            fTransaction = setAnimation("slide-out-right");
            fTransaction.hide(fragment).show(pFrg).commitAllowingStateLoss();
            if (creatPageList.indexOf(fragment.getTag()) > -1) {
                creatPageList.remove(fragment.getTag());
            }
            // Only the current tag is dropped; entries after it in frList stay.
            frList.remove(fragment.getTag());
            // The fragment stays added for 300 ms so the slide-out animation can play before it is
            // removed.
            handler.postDelayed(() -> {
                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void createPage(String pageUrl, String pageTag, String JsonParam, int top, int bottom, boolean isShow, String animationType) {

        publicCode.wlog("执行了：" + pageTag);
        // A tag is recorded once; repeat calls only re-run manageFragment.
        if (creatPageList.indexOf(pageTag) == -1) {
            creatPageList.add(pageTag);
        }
        manageFragment(pageUrl, pageTag, JsonParam, top, bottom, isShow, animationType);
    }


    public void manageFragment(String pageUrl, String pageTag, String JsonParam, int top, int bottom, boolean isShow, String animationType) {

        Bundle bundle = new Bundle();
        // The caller's JSON string reaches the page as the "param" argument on both the reuse and
        // the create paths.
        bundle.putString("param", JsonParam);


        // Defaulting here means setAnimation's own "" case is never reached from this method.
        if (animationType.equals("")) {
            animationType = "slide-in-right";
        }


        //判断Fragment是否存在
        if (fragmentIsExist(pageTag)) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(pageTag);
            // Arguments are replaced only while state is not saved, because setArguments on an
            // added fragment throws IllegalStateException after its manager has saved state.
            if (!fragment.isStateSaved()) fragment.setArguments(bundle);

            if (fragment.getFragmentManager() != null) {

                LogUtils.e("已被添加：" + pageTag + ",isStateSaved状态" + fragment.getFragmentManager().isStateSaved());
                if (!fragment.getFragmentManager().isStateSaved()) {
                    fragment.setArguments(bundle);
                }
            }
            if (creatPageList.indexOf(pageTag) == -1) {//不是通过createPage创建的页面统一使用退出动画

                fTransaction = setAnimation("slide-out-right");
            } else if (animationType.equals("slide-out-right")) {

                fTransaction = setAnimation("slide-out-right");
            } else {
                fTransaction = setAnimation("none");
            }


            if (isShow) {
                Fragment cfra = getCurrentFragment();
                // Showing the page that is already current does nothing; with no page visible the
                // target is only shown.
                if (cfra != null && cfra.getTag().equals(fragment.getTag())) {
                    return;
                }


                fTransaction.show(fragment);
                if (cfra != null && !cfra.getTag().equals("index")) {
                    fTransaction.hide(cfra);

                }
                fTransaction.commitAllowingStateLoss();

                // Finds the positions of the target and the current tag in frList; a tag that is
                // not found leaves its index at 0.
                int cfraNum = 0, sfraNum = 0;
                for (int i = 0; i < frList.size(); i++) {
                    if (frList.get(i).equals(pageTag)) {
                        sfraNum = i;
                    }
                    if (cfra != null && frList.get(i).equals(cfra.getTag())) {
                        cfraNum = i;
                    }
                }

                // Jumping back more than one entry prunes the pages in between. With frList
                // [index, a, b, c], current c (3) and target a (1), 3 - 1 = 2, so after 300 ms b
                // and c are passed to removePage unless they are in creatPageList. With current b
                // (2), the difference is 1 and the else branch gives [index, c, b, a].
                if (cfraNum - sfraNum > 1) {
                    ArrayList<String> ls = new ArrayList<>();
                    for (int j = sfraNum + 1; j < frList.size(); j++) {
                        if (creatPageList.indexOf(frList.get(j)) == -1) {
                            ls.add(frList.get(j));
                        }
                    }
                    handler.postDelayed(() -> {
                        for (final String s : ls) {
                            removePage(s, "none");
                        }
                    }, 300);
                } else {
                    // Adjacent or forward move: as for a new page, the current tag goes to the end
                    // of frList and the target after it as the new top page.
                    if (cfra != null) {
                        frList.remove(cfra.getTag());
                        frList.add(cfra.getTag());
                    }
                    frList.remove(pageTag);
                    frList.add(pageTag);
                }
            } else {
                // A hide request leaves frList unchanged.
                fTransaction.hide(fragment);
                fTransaction.commitAllowingStateLoss();
            }
        } else {

            // Any failure here leaves fragment null: an unknown class, no public no-arg
            // constructor, or a class that is not a CommonFragment. The page then falls through to
            // the web view branch.
            CommonFragment fragment = null;
            try {
                String routerUrl = RouterUtil.getRouterUrl(pageUrl);
                Class<?> aClass = Class.forName(routerUrl);
                Object o = aClass.newInstance();
                if (o instanceof CommonFragment) {
                    fragment = (CommonFragment) o;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fragment != null) {
                fragment.setArguments(bundle);
                fragment.setResultListener(this);
                fTransaction = setAnimation(animationType);
                fTransaction.add(R.id.con, fragment, pageTag);
                Fragment cfra = getCurrentFragment();
                if (isShow) {
                    fTransaction.show(fragment);
                    if (cfra != null) {
                        if (!cfra.getTag().equals("index")) {
                            fTransaction.hide(cfra);
                        }
                        // The current tag is moved to the end only if frList already tracks it;
                        // the new tag follows as the top page.
                        if (frList.indexOf(cfra.getTag()) != -1) {
                            frList.remove(cfra.getTag());
                            frList.add(cfra.getTag());
                        }
                    }
                    frList.add(pageTag);
                } else {
                    // A native page created hidden is not added to frList, unlike a hidden web
                    // page.
                    fTransaction.hide(fragment);
                }
                fTransaction.commitAllowingStateLoss();
            } else {
                webViewFragment webFragment = new webViewFragment();
                webFragment.setResultListener(this);
                // An http or https url is loaded as given; other values are resolved against the
                // bundled web assets folder.
                if (URLUtil.isNetworkUrl(pageUrl)) {
                    bundle.putString("pageUrl", pageUrl);
                } else {
                    bundle.putString("pageUrl", "file:///android_asset/web/" + pageUrl);
                }
                DisplayMetrics dm = getResources().getDisplayMetrics();
                float density = dm.density;
                int intDensity = (int) density;
                // Insets arrive in dp and are scaled by density. For example, density 1.5 with top
                // 25 gives 37.5, which is cast to 37 and then stored as 36 by the fractional
                // branch; density 2 with top 25 stores 50.
                float floatTop = (top * density);
                float floatBottom = (bottom * density);

                //有小数就强制-1执行
                if (density != intDensity) {

                    bundle.putInt("pageTop", ((int) floatTop) - 1);
                    bundle.putInt("pageBottom", ((int) floatBottom) - 1);

                } else {
                    bundle.putInt("pageTop", (int) floatTop);
                    bundle.putInt("pageBottom", (int) floatBottom);
                }
                webFragment.setArguments(bundle);
                //设置过渡动画
                fTransaction = setAnimation(animationType);
                fTransaction.add(R.id.con, webFragment, pageTag);
                Fragment cfra = getCurrentFragment();
                if (isShow) {

                    fTransaction.show(webFragment);
                    if (cfra != null) {
                        if (!cfra.getTag().equals("index")) {
                            fTransaction.hide(cfra);
                        }

                        // Unlike the native branch, the current tag is moved to the end even if it
                        // was untracked, because remove of an absent tag is a no-op and add still
                        // runs.
                        frList.remove(cfra.getTag());
                        frList.add(cfra.getTag());

                    }

                    frList.add(pageTag);
                } else {
                    fTransaction.hide(webFragment);
                }
                // Adds the tag only when it is missing: a hidden page is appended at the end, and
                // a shown page, already added above, is not duplicated.
                if (frList.indexOf(pageTag) == -1) {
                    frList.add(pageTag);
                }
                fTransaction.commitAllowingStateLoss();
            }
        }


    }

    @Override
    public void closeAllpage(String otherTag) {

        // Removes every fragment except otherTag, including index unless it is the one kept, and
        // drops their tags from frList; creatPageList is left unchanged.
        for (final Fragment frg : getSupportFragmentManager().getFragments()) {

            if (!frg.getTag().equals(otherTag)) {

                frList.remove(frg.getTag());

                // Each removal is its own commit, allowed after the activity state is saved.
                getSupportFragmentManager().beginTransaction().remove(frg).commitAllowingStateLoss();

            }

        }


    }


    @Override
    public void closeApp() {
        publicCode.wlog("关闭APP");
        // Finishing the activity destroys it together with all hosted fragments.
        this.finish();
    }

    /**
     * 拦截返回键，通过广播通知当前页面处理
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            publicCode.wlog("拦截返回键");
            // Receivers must register for this exact action string; "data" marks the event as the
            // back key.
            Intent intent = new Intent("setPrarm");
            intent.putExtra("data", "KEYCODE_BACK");
            // With no fragment visible the tag is null and no page takes the broadcast.
            Fragment current = getCurrentFragment();
            intent.putExtra("curTag", current == null ? null : current.getTag());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            // Returning true consumes the key, so the default back handling never runs and the
            // receiving page decides what happens.
            return true;

        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * 第三方登录、分享的结果转交给友盟
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super runs first, then the raw request and result codes and intent are passed on
        // unchanged.
        youmeng.getInstance().UMShareAPIget(requestCode, resultCode, data);
    }

    /**
     * Left empty so that a back event arriving by this route cannot finish the activity on its
     * own.
     */
    @Override
    public void onBackPressed() {
        // 返回键已在onKeyDown中处理
    }
}
