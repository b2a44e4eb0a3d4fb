/*
 * Lists the place's articles in the detail's article tab. The articles travel in the fragment's
 * arguments from newInstance and are read back in initViews. They are then handed to a
 * PlaceArticleListPresenter, which holds this fragment only weakly. openArticle passes an
 * article's content and title to the viewer as intent extras.
 */
package vn.tormerel.app.fragments

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

import vn.tormerel.app.R
import vn.tormerel.app.activity.HtmlDataViewerActivity
import vn.tormerel.app.activity.htmlDataKey
import vn.tormerel.app.activity.titleDataKey
import vn.tormerel.app.adapter.PlaceArticleAdapter
import vn.tormerel.app.models.MetaData
import vn.tormerel.app.presenters.PlaceArticleListPresenter

/**
 * The article tab of the place detail: the place's articles by name; a tapped one opens in
 * HtmlDataViewerActivity.
 */
class ArticleTabFragment : BaseFragment(), PlaceArticleView {
    private var articles: Array<MetaData>? = null

    companion object {
        private const val articlesKey = "articlesKey"

        @JvmStatic
        fun newInstance(articles: Array<MetaData>) =
            ArticleTabFragment().apply {
                arguments = Bundle().apply {
                    // The list is kept in arguments rather than a field so that it survives the
                    // fragment being recreated.
                    putParcelableArray(articlesKey, articles)
                }
            }
    }

    /**
     * BaseFragment inflates this layout in onCreateView.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_article_tab
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        super.initViews(view, savedInstanceState)
        // Only MetaData elements are kept; without arguments the list is empty.
        articles = arguments?.getParcelableArray(articlesKey)?.mapNotNull { it as? MetaData }?.toTypedArray()
        requireView().findViewById<RecyclerView>(R.id.articleTabListView)?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = PlaceArticleAdapter(
                PlaceArticleListPresenter(articles ?: arrayOf(), WeakReference(this@ArticleTabFragment))
            )
        }
    }

    override fun openArticle(articleContent: String, title: String) {
        // Nothing happens when the fragment is no longer attached and has no context.
        context?.let {
            val intent = HtmlDataViewerActivity.newInstance(it)
            intent.putExtra(htmlDataKey, articleContent)
            intent.putExtra(titleDataKey, title)
            startActivity(intent)
        }
    }
}
