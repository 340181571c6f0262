/*
 * Single callback by which an attached fragment hands a Uri to its host.
 */
package com.syrifen.fragment;

import android.net.Uri;

/**
 * 承载 fragment 的 activity 须实现此接口（fragment 在 onAttach 中转换宿主）
 */
public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
}
