/*
 * A full-screen dialog loads provinces, districts or subdistricts for the address level it was
 * given, narrows that list as the user types, and hands the tapped entry to the hosting activity.
 * newInstance packs the level and the already-chosen address components into arguments, and
 * onCreate reads them back. onViewCreated then sets up the list, builds a bearer header, starts
 * the one fetch that matches the level, and attaches the text watcher. Each fetch stores the full
 * list in addressInfoList before showing it. The filter reads that same field off the main thread
 * and shows only the matching subset.
 */
package vn.tormerel.app.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import vn.tormerel.app.R
import vn.tormerel.app.adapter.ChooseAddressInfoAdapter
import vn.tormerel.app.models.AddressComponent
import vn.tormerel.app.models.AddressInfo
import vn.tormerel.app.services.PlaceService
import vn.tormerel.app.services.login.LoginClient
import vn.tormerel.app.utils.AlertUtils
import vn.tormerel.app.utils.MapUtils
import vn.tormerel.app.utils.hide

/**
 * Implements Filterable so that getFilter supplies the text filter that addressFilter keeps.
 */
class ChooseAddressComponentFragment : DialogFragment(), Filterable  {
    companion object {
        const val fragmentTag = "chooseAddressComponentTag"
        const val addressLevelKey = "addressLevelKey"
        const val addressComponentListKey =  "addressComponentListKey"

        /**
         * For DISTRICT the array should hold a component whose types contain "admin_level_2"; for
         * SUBDISTRICT it should also hold one with "admin_level_3", because the fetches look the
         * parent areas up by those tags.
         */
        @JvmStatic
        fun newInstance(addressLevel: AddressLevel, addressComponents: Array<AddressComponent>) =
            ChooseAddressComponentFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(addressLevelKey, addressLevel)
                    putParcelableArray(addressComponentListKey, addressComponents)
                }
            }
    }

    /**
     * Stays PROVINCE when the fragment has no arguments, so the province list is fetched by
     * default.
     */
    private var addressLevel: AddressLevel = AddressLevel.PROVINCE
    private var addressComponents : Array<AddressComponent>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            addressLevel = it.getParcelable(addressLevelKey) ?: AddressLevel.PROVINCE
            // This is a safe cast: if it fails, addressComponents stays null, and the district and
            // subdistrict fetches then send null codes and names.
            addressComponents = it.getParcelableArray(addressComponentListKey)
                        as? Array<AddressComponent>
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_choose_address_component_list, container, false)
    }

    /**
     * The when covers all three levels, so titleText is always assigned; adding a level needs a
     * branch here and in onViewCreated. It calls requireView, so it must run only once the view
     * exists, as it does from onViewCreated.
     */
    private fun updateTitle() {
        val titleText: String
        when(addressLevel) {
            AddressLevel.PROVINCE -> {
                titleText = getString(R.string.suggestAddNewPlaceChooseProvinceHint)
            }
            AddressLevel.DISTRICT -> {
                titleText = getString(R.string.suggestAddNewPlaceChooseDistrictHint)
            }
            AddressLevel.SUBDISTRICT -> {
                titleText = getString(R.string.suggestAddNewPlaceChooseWardHint)
            }
        }
        this.requireView().findViewById<TextView>(R.id.chooseAddressComponentTitle)?.let {
            it.text = titleText
        }
    }

    override fun getTheme(): Int { return R.style.fullScreenDialog }

    private val placeService = PlaceService();
    /**
     * The adapter's click callback sends the tapped item to onAddressInfoClicked.
     */
    private val addressInfoAdapter = ChooseAddressInfoAdapter {
        onAddressInfoClicked(it)
    }
    /**
     * It is written on the main thread by the fetches and read by performFiltering on the Filter's
     * worker thread. The list is only ever replaced whole, never changed in place.
     */
    @Volatile
    private var addressInfoList: List<AddressInfo> = listOf()
    /**
     * A single Filter instance is kept, so a quick run of keystrokes goes through one filter,
     * which processes the latest constraint.
     */
    private val addressFilter: Filter = filter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateTitle()

        val recyclerView = this.requireView()
            .findViewById<RecyclerView>(R.id.chooseAddressComponentList)
        if (recyclerView != null) {
            with(recyclerView) {
                layoutManager = LinearLayoutManager(context)
                adapter = addressInfoAdapter
                addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
            }
        }
        // With no context the method returns here, so no fetch starts and neither the text watcher
        // nor the back button is wired. A present token becomes "Bearer <token>".
        val authorization = LoginClient.getInstance(context?.applicationContext ?: return)
            .tokenInfo?.access_token?.let {
                return@let "Bearer $it"
            }
        // Without a token no fetch runs, and the list stays empty.
        if (authorization != null) {
            when(addressLevel) {
                AddressLevel.PROVINCE -> {
                    getAllProvinces(authorization)
                }
                AddressLevel.DISTRICT -> {
                    getDistricts(authorization)
                }
                AddressLevel.SUBDISTRICT -> {
                    getSubDistricts(authorization)
                }
            }
        }
        // The watcher is attached even if no fetch ran, in which case typing filters an empty
        // list.
        observerAddressInfoFilter()
        this.requireView()
            .findViewById<ConstraintLayout>(R.id.chooseAddressComponentBackButton)
            ?.setOnClickListener { _ ->
                dismiss()
            }
    }

    private fun hideSoftKeyboard() {
        val imm: InputMethodManager = context?.getSystemService(
            Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden only while the view is attached to a window, because only then is
        // windowToken non-null.
        view?.windowToken?.let {
            imm.hideSoftInputFromWindow(it, 0)
        }
    }

    /**
     * The keyboard is hidden before dismiss, while the view still has its window token. If the
     * activity does not implement OnAddressInfoSelected, the choice is dropped but the dialog
     * still closes.
     */
    private fun onAddressInfoClicked(addressInfo: AddressInfo) {
        hideSoftKeyboard()
        (activity as? OnAddressInfoSelected)?.onAddressInfoSelected(addressInfo, addressLevel)
        dismiss()
    }

    private fun observerAddressInfoFilter() {
        this.requireView()
                .findViewById<EditText>(R.id.chooseAddressComponentEditText)
                ?.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    // Filters on every keystroke. Null text is treated as empty, which restores
                    // the full list.
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        addressFilter.filter(s ?: "")
                    }

                    override fun afterTextChanged(s: Editable?) {}
                })
    }

    private fun getDistricts(authorization: String) {
        // Runs on the main thread in the view's lifecycle scope. It is cancelled when the view is
        // destroyed, and that cancellation is rethrown, so requireView after the suspend call
        // refers to a live view.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            try {
                // Takes the first component tagged "admin_level_2"; if none is found, null code
                // and name are sent.
                val selectedProvince = addressComponents
                    ?.firstOrNull { it.types?.contains("admin_level_2") == true }
                val response = placeService.getDistricts(authorization, selectedProvince?.code, selectedProvince?.name)
                requireView().findViewById<ProgressBar>(R.id.chooseAddressComponentProgressBar)?.let {
                    hide(it)
                }
                // The check ignores case, so "OK" and "Ok" both pass. A null response or code also
                // lands here, and the message then ends in ": null".
                if (response?.code?.toLowerCase() != "ok") {
                    val errorMessage = "${getString(R.string.getAddressInfoError)}: ${response?.message}"
                    activity?.let {
                        AlertUtils.showOkDialogAlert(
                            it,
                            R.string.alert_notice,
                            errorMessage
                        )
                    }
                    // Leaves the list as it was, which is empty on first load.
                    return@launch
                }
                // A null result shows an empty list rather than failing.
                val districts = response?.result?.toList() ?: listOf()
                // Stored before being submitted, so a filter run that starts afterwards sees the
                // full list.
                addressInfoList = districts
                addressInfoAdapter.submitList(districts)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                requireView().findViewById<ProgressBar>(R.id.chooseAddressComponentProgressBar)?.let {
                    hide(it)
                }
                val errorMessage = getString(R.string.getAddressInfoError)
                activity?.let {
                    AlertUtils.showOkDialogAlert(
                        it,
                        R.string.alert_notice,
                        errorMessage
                    )
                }
            }
        }
    }

    /**
     * Follows the same flow as getDistricts but needs no earlier choice, so only the authorization
     * is sent. Cancellation is rethrown for the same reason given there.
     */
    private fun getAllProvinces(authorization: String) {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            try {
                val response = placeService.getAllProvinces(authorization)
                requireView().findViewById<ProgressBar>(R.id.chooseAddressComponentProgressBar)?.let {
                    hide(it)
                }
                if (response?.code?.toLowerCase() != "ok") {
                    val errorMessage = "${getString(R.string.getAddressInfoError)}: ${response?.message}"
                    activity?.let {
                        AlertUtils.showOkDialogAlert(
                            it,
                            R.string.alert_notice,
                            errorMessage
                        )
                    }
                    return@launch
                }
                val provinces = response?.result?.toList() ?: listOf()
                addressInfoList = provinces
                addressInfoAdapter.submitList(provinces)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                requireView().findViewById<ProgressBar>(R.id.chooseAddressComponentProgressBar)?.let {
                    hide(it)
                }
                val errorMessage = getString(R.string.getAddressInfoError)
                activity?.let {
                    AlertUtils.showOkDialogAlert(
                        it,
                        R.string.alert_notice,
                        errorMessage
                    )
                }
            }
        }
    }

    private fun getSubDistricts(authorization: String) {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            try {
                // For the province only the name is sent; the district supplies both the code and
                // its name.
                val selectedProvince = addressComponents?.firstOrNull {
                    it.types?.contains("admin_level_2") == true
                }?.name
                val selectedDistrict = addressComponents?.firstOrNull {
                    it.types?.contains("admin_level_3") == true
                }
                val response = placeService.getSubDistricts(
                    authorization,
                    selectedDistrict?.code,
                    selectedProvince,
                    selectedDistrict?.name
                )
                requireView().findViewById<ProgressBar>(R.id.chooseAddressComponentProgressBar)?.let {
                    hide(it)
                }
                if (response?.code?.toLowerCase() != "ok") {
                    val errorMessage = "${getString(R.string.getAddressInfoError)}: ${response?.message}"
                    activity?.let {
                        AlertUtils.showOkDialogAlert(
                            it,
                            R.string.alert_notice,
                            errorMessage
                        )
                    }
                    return@launch
                }
                val subDistricts = response?.result?.toList() ?: listOf()
                // Replaces the whole list, so filtering starts from these subdistricts.
                addressInfoList = subDistricts
                addressInfoAdapter.submitList(subDistricts)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Hides the progress bar on failure as well, so it does not stay visible after an
                // error.
                requireView().findViewById<ProgressBar>(R.id.chooseAddressComponentProgressBar)?.let {
                    hide(it)
                }
                val errorMessage = getString(R.string.getAddressInfoError)
                activity?.let {
                    AlertUtils.showOkDialogAlert(
                        it,
                        R.string.alert_notice,
                        errorMessage
                    )
                }
            }
        }
    }

    /**
     * Each call builds a new Filter that closes over this fragment, so it reads whatever
     * addressInfoList holds when filtering runs.
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Runs on the Filter's worker thread. Both the query and each item's text have accents
             * stripped by MapUtils.stripAccents before a case-insensitive contains check.
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val queryText = MapUtils.stripAccents(constraint.toString())
                val filteredItems = arrayListOf<AddressInfo>();
                // An empty query copies the whole current list.
                if (queryText.isEmpty()) {
                    filteredItems.addAll(addressInfoList)
                } else {
                    val filteredItem = addressInfoList.filter {
                        // The item text is description, a space, then name, with a missing part
                        // treated as empty. For example, description "X" and name "Y" give "X Y",
                        // so one query can span both parts.
                        val displayText = "${it.description ?: ""} ${it.name ?: ""}"
                        val keyword = MapUtils.stripAccents(displayText).trim()
                        // The query is not trimmed, so a leading or trailing space in the query
                        // takes part in the match.
                        keyword.contains(queryText, true)
                    }
                    filteredItems.addAll(filteredItem)
                }
                val filterResult = FilterResults()
                filterResult.values = filteredItems
                return filterResult
            }

            /**
             * Runs on the main thread. It submits the filtered copy to the adapter and leaves
             * addressInfoList untouched, so clearing the query brings back every item.
             */
            override fun publishResults(constraint: CharSequence?, results: FilterResults) {
                @Suppress("UNCHECKED_CAST")
                val filteredModelList = results.values as? MutableList<AddressInfo>
                if (filteredModelList != null) {
                    addressInfoAdapter.submitList(filteredModelList)
                }
            }

        }
    }
}
