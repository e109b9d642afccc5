package com.se.cpodmini.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.Marker
import com.google.gson.Gson
import com.se.cpodmini.R
import com.se.cpodmini.adapter.InfoWindowRVAdapter

/**
 * Argument keys shared between newInstance and onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class RecyclerViewFragment : Fragment() {
    private var mParam1: String? = null
    private var mParam2: String? = null
    private var rvInfoWindow: RecyclerView? = null
    private var list: ArrayList<Marker>? = null
    private var adapter: InfoWindowRVAdapter? = null
    private var gson: Gson? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both values stay null when no arguments were supplied.
        arguments?.let {
            mParam1 = requireArguments().getString(ARG_PARAM1)
            mParam2 = requireArguments().getString(ARG_PARAM2)
        }
        // Created here, before onCreateView hands it to the adapter.
        list = ArrayList()
        gson = Gson()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View =
            inflater.inflate(R.layout.fragment_recycler_view, container, false)
        rvInfoWindow = view.findViewById(R.id.infoWindowRecyclerView)
        // Requires a non-null container. The adapter is built around the list instance that exists
        // at this point.
        adapter = InfoWindowRVAdapter(container!!.context, list!!)
        rvInfoWindow!!.adapter = adapter
        return view
    }

    // Replaces the marker list and refreshes the adapter
    fun passData(markers: ArrayList<Marker>) {
        // Refills the list object given to the adapter in onCreateView.
        list!!.clear()
        list!!.addAll(markers)
        // Requires onCreateView to have run, otherwise adapter is still null.
        adapter!!.notifyDataSetChanged()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment RecyclerViewFragment.
         */
        fun newInstance(param1: String?, param2: String?): RecyclerViewFragment {
            // Fills in the arguments that onCreate reads back. The values may be null.
            val fragment = RecyclerViewFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }
}
