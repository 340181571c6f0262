package com.syrifen.fragment;

/**
 * fragment 标志接口
 */
public interface Marker extends OnFragmentInteractionListener {
}
