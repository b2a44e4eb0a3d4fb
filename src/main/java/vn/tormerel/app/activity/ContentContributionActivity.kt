/*
 * Shows a paged list of the signed-in user's place edits and returns the one the user picks to the
 * caller as an activity result. onCreate gets the view model, sets up the list with a retry
 * footer, and then, only if a token exists, feeds paging data into the adapter. The presenter is
 * given a weak reference to this activity as its ContentContributionView. Picking an edit finishes
 * with RESULT_OK, and back finishes with RESULT_CANCELED.
 */
package vn.tormerel.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import java.lang.ref.WeakReference
import vn.tormerel.app.R
import vn.tormerel.app.adapter.ContentContributionPagingAdapter
import vn.tormerel.app.adapter.SearchPlaceOfTypeLoadStateAdapter
import vn.tormerel.app.models.Map4DBasePlace
import vn.tormerel.app.presenters.ContentContributionListPresenter
import vn.tormerel.app.utils.DividerItemDecoration
import vn.tormerel.app.utils.Injection
import vn.tormerel.app.viewmodels.ContentContributionViewModel
import vn.tormerel.app.services.login.LoginClient

class ContentContributionActivity : BaseActivity(), ContentContributionView {

    companion object {

        @JvmStatic
        fun newIntent(context: Context): Intent =
            Intent(context, ContentContributionActivity::class.java).apply {
                // Together these reuse an existing instance already in the task, clearing the
                // activities above it, instead of stacking a new copy.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            }

        const val contentContributionActivityCode = 106

        /**
         * Extra key under which viewContentContributionDetail puts the chosen edit in the result
         * intent.
         */
        const val placeEditModelKey = "placeEditModelKey"
    }

    lateinit var contentContributionViewModel: ContentContributionViewModel

    /**
     * Built before onCreate, so the presenter never holds a strong reference that would keep a
     * finished activity alive.
     */
    private val contentContributionPresenter =
        ContentContributionListPresenter(
            WeakReference(this),
        )

    val contentContributionAdapter =
        ContentContributionPagingAdapter(contentContributionPresenter)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_content_contribution)
        // The provider returns the same view model instance across configuration changes.
        contentContributionViewModel = ViewModelProvider(
            this,
            Injection.provideContentContributionViewModelFactory(),
        ).get(ContentContributionViewModel::class.java)

        initContentContributionList()

        lifecycleScope.launch {
            // Nothing is loaded without a signed-in user
            val accessToken = LoginClient.getInstance(
                this@ContentContributionActivity
            ).getTokenInfo()?.access_token ?: return@launch

            // collectLatest drops work on an older PagingData once a newer one arrives, since
            // submitData suspends.
            contentContributionViewModel
                .getPlaceEditList("Bearer $accessToken")
                .collectLatest { pagingData ->
                    contentContributionAdapter.submitData(pagingData)
                }
        }

        setOnClickListener()
    }

    private fun setOnClickListener() {
        findViewById<ConstraintLayout>(R.id.contentContributionBackButton)?.setOnClickListener {
            onBackPressed()
        }
    }

    private fun initContentContributionList() {
        // If the view is absent, no adapter is attached and nothing is shown.
        findViewById<RecyclerView>(R.id.contentContributionList)?.let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            // The footer shows the loading or error state, and its retry re-runs the failed page
            // load.
            recyclerView.adapter = contentContributionAdapter.withLoadStateFooter(
                footer = SearchPlaceOfTypeLoadStateAdapter { contentContributionAdapter.retry() }
            )

            recyclerView.addItemDecoration(
                DividerItemDecoration(recyclerView.context)
            )
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super is not called, so the cancelled result is set before finishing.
        shutdown(RESULT_CANCELED, Intent())
    }

    private fun shutdown(resultCode: Int, intent: Intent) {
        setResult(resultCode, intent)
        finish()
    }

    override fun viewContentContributionDetail(
        placeEditModel: Map4DBasePlace.PlaceEditModel
    ) {
        // Matching is case-insensitive. For example, requestTypes ["UpdateInfo", "DeleteViMap"]
        // gives "deletevimap", so an "Approved" status ignores the tap, while "Pending", a null
        // status or a list without it returns the edit.
        val type = placeEditModel.requestTypes?.find { it.lowercase() == "deletevimap" }
            ?.lowercase() ?: ""
        val status = placeEditModel.status?.lowercase()

        // Approved deletions have no detail to show
        if (type.isNotEmpty() && status != null && status == "approved") {
            return
        }

        // putExtra only accepts this model if it is Parcelable or Serializable.
        val intent = Intent().apply {
            putExtra(placeEditModelKey, placeEditModel)
        }
        shutdown(RESULT_OK, intent)
    }
}
