/*
 * Read-only properties shared by list entries, extending the adapter library's ViewModel so that
 * implementations can be handed to its renderers.
 */
package calrimex.presentation.renderers

import com.github.vivchar.rendererrecyclerviewadapter.ViewModel
import calrimex.domain.model.DomainBaseClient

interface BaseItemModel: ViewModel {
    val type : DomainBaseClient.ClientType
    val guid: Int
    val name: String
    val status: String
    val description: String
    val company:String
    val photoID : Int
    val isOnline : Boolean
    val isReady : Boolean
    val isDemo:Boolean
}
