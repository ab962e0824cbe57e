/*
 * Gives every fragment a shared setup step: initFragment binds an optional processor to the host
 * activity, inflates the layout once into mContent, and only then lets the processor initialise.
 * onCreateView hands back that prebuilt view, so subclasses call initFragment from onCreate, while
 * getActivity() is available and before the view is requested.
 */
package cn.lanvorio.androidapp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lanvorio.androidapp.processor.BaseProcessor;

/**
 * 基本视图类，所有的Fragment继承于此类，里面存放了一些公共方法，以方便界面访问和使用。
 */
public class BaseFragment extends Fragment {

    // 当前Fragment视图
    protected View mContent;

    /**
     * 初始化Fragment
     *
     * @param baseProcessor 需要绑定的处理器
     * @param layoutId      xml布局资源id
     */
    protected void initFragment(BaseProcessor baseProcessor, int layoutId) {
        // The processor gets its context before inflation, and init() runs after mContent is set.
        // This order lets init rely on both the context and the view.
        if (baseProcessor != null)
            baseProcessor.setContext(getActivity());
        // The layout is inflated with a null parent, so layout params on the root element are not
        // applied.
        mContent = getActivity().getLayoutInflater().inflate(layoutId, null);
        if (baseProcessor != null)
            baseProcessor.init();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view built in initFragment. If a subclass never called it, this returns null
        // and the fragment shows no UI.
        return mContent;
    }
}
