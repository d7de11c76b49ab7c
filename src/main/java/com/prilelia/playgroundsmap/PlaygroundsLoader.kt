/*
 * Fetches OpenStreetMap playgrounds for a map area from Overpass interpreter servers and hands
 * them to a listener. Each loadPlaygrounds call starts a PlaygroundsTask. Under a shared lock, the
 * task skips areas already inside lastBounds or too wide, then runs a ways query and a nodes query
 * on two threads that report through a two-slot queue. OsmXmlHandler parses each response into
 * Playground objects, and the combined list replaces playgrounds before onLoaded fires.
 * pendingRequests rises in onPreExecute and falls in onPostExecute, is reported through
 * onProgress, and stops new tasks at ten.
 */
package com.prilelia.playgroundsmap

import android.content.Context
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import core.OsmNode
import core.OsmWay
import app.photo.OverpassEndpoints
import app.photo.Playground
import app.photo.ServerFetcher
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.ByteArrayInputStream
import java.io.StringReader
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Collections
import java.util.TreeMap
import java.util.concurrent.ArrayBlockingQueue
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

class PlaygroundsLoader(private val activity: Context, private val playgroundsLoaderListener: PlaygroundsLoaderListener, private val mTracker: FirebaseAnalytics) {

    /**
     * Changed only by onPreExecute and onPostExecute through changePending; loadPlaygrounds reads
     * it to refuse new tasks.
     */
    private var pendingRequests: Int = 0
    /**
     * Shared by every task of this loader, so only one doInBackground checks lastBounds and
     * queries at a time; the inner synchronized on the same object re-enters without blocking.
     */
    private val lock = Any()
    /**
     * Replaced whole by each successful load, never merged; left as is when a task returns null.
     */
    var playgrounds: List<Playground>? = null
    /**
     * Expanded area of the last complete load, or null when none is known; written under lock in
     * doInBackground and cleared by reload.
     */
    var lastBounds: LatLngBounds? = null

    private fun changePending(adding: Int) {
        pendingRequests += adding
        playgroundsLoaderListener.onProgress(pendingRequests)
    }

    private fun expandBounds(bounds: LatLngBounds): LatLngBounds {
        // Half of each span is added on each side, which doubles both spans: latitudes 10 to 11
        // become 9.5 to 11.5.
        val latDelta = (bounds.northeast.latitude - bounds.southwest.latitude) / 2
        val lonDelta = (bounds.northeast.longitude - bounds.southwest.longitude) / 2
        return LatLngBounds(
                LatLng(bounds.southwest.latitude - latDelta, bounds.southwest.longitude - lonDelta),
                LatLng(bounds.northeast.latitude + latDelta, bounds.northeast.longitude + lonDelta))
    }

    // distance from the center to the western edge of the bounds
    private fun measureWidth(bounds: LatLngBounds): Float {
        // Measured in meters along the center latitude, so the result is half the visible width.
        val l1 = Location("center")
        l1.latitude = bounds.center.latitude
        l1.longitude = bounds.center.longitude
        val l2 = Location("center")
        l2.latitude = l1.latitude
        l2.longitude = bounds.southwest.longitude
        return l1.distanceTo(l2)
    }

    fun isSmallArea(bounds: LatLngBounds?): Boolean {
        // True when that half-width is under 2500 m, so the visible area is under about 5 km wide;
        // null bounds count as not small.
        return bounds != null && measureWidth(bounds) < 2500
    }

    private fun boundsToString(bounds: LatLngBounds): String {
        // Gives south,west,north,east, the bounding-box order the Overpass queries below expect.
        return bounds.southwest.latitude.toString() + "," +
                bounds.southwest.longitude + "," +
                bounds.northeast.latitude + "," +
                bounds.northeast.longitude
    }

    /**
     * Returns null when the fetch produced no data or data that cannot be parsed.
     */
    private fun parseXml(xml_data: String?): Collection<Playground>? {
        if (xml_data == null) return null

        val result = ArrayList<Playground>()

        val parser = SAXParserFactory.newInstance().newSAXParser()
        try {
            // Any parse error drops the partial result and returns null, which the query runnables
            // treat as a failed query.
            parser.parse(ByteArrayInputStream(xml_data.toByteArray(Charsets.UTF_8)), OsmXmlHandler(result))
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        return result
    }

    inner class PlaygroundsTask(private val bounds: LatLngBounds): AsyncTask<LatLngBounds, Void?, List<Playground>?>() {

        private val startTime = System.currentTimeMillis()
        // Set by a query that got no usable data, so the area is not marked as loaded.
        @Volatile private var failed = false

        /**
         * Runs on its own thread, fetches the nodes query from the given URLs in order and puts
         * one collection into the shared queue.
         */
        inner class NodesQueryRunnable(private val servers: Array<String>, private val queue: ArrayBlockingQueue<Collection<Playground>>): Runnable {

            override fun run() {
                val xmlData = ServerFetcher.fetch(mTracker, activity, *servers)
                // A failed query still puts a result, so the task never waits for it forever.
                queue.put(parseXml(xmlData) ?: Collections.emptyList<Playground>().also { failed = true })
            }

        }

        /**
         * The ways response lists ways before their nodes, which is why OsmXmlHandler resolves way
         * positions only at endDocument.
         */
        inner class WaysQueryRunnable(private val servers: Array<String>, private val queue: ArrayBlockingQueue<Collection<Playground>>): Runnable {

            override fun run() {
                val xmlData = ServerFetcher.fetch(mTracker, activity, *servers)
                // A failed query still puts a result, so the task never waits for it forever.
                queue.put(parseXml(xmlData) ?: Collections.emptyList<Playground>().also { failed = true })
            }

        }

        override fun doInBackground(vararg params: LatLngBounds?): List<Playground>? {
            synchronized(lock) {
                // Both corners inside the last loaded area means the whole view is covered; null
                // tells onPostExecute to keep the current list.
                if (lastBounds != null && lastBounds!!.contains(bounds.northeast) && lastBounds!!.contains(bounds.southwest)) {
                    return null
                }

                // Wider areas are never queried and also return null.
                if (isSmallArea(bounds)) {
                    val playgrounds = ArrayList<Playground>()
                    synchronized(lock) {
                        // Two slots, one per query, so neither put blocks.
                        val queue = ArrayBlockingQueue<Collection<Playground>>(2)

                        val extendedBounds = expandBounds(bounds)

                        val servers = ArrayList<String>()
                        // Rotates the endpoint list from a random index to spread load: with three
                        // endpoints and start 1 the order is 1,2,0.
                        val start = (Math.random() * OverpassEndpoints.interpreterEndpoints.size).toInt()
                        for (i in 0 until OverpassEndpoints.interpreterEndpoints.size) {
                            servers.add(OverpassEndpoints.interpreterEndpoints[(i + start) % OverpassEndpoints.interpreterEndpoints.size])
                        }
                        // out;>;out; prints the matching ways, then recurses to their member nodes
                        // and prints those, so each way's node positions are in the same response.
                        val waysUrl = servers.map { s ->
                            s + "data=" + URLEncoder.encode("way[leisure=playground](" + boundsToString(extendedBounds) + ");out;>;out;", "utf-8")
                        }
                        Thread(WaysQueryRunnable(waysUrl.toTypedArray(), queue)).start()

                        // Moving the first server to the end makes the nodes query begin one
                        // endpoint later than the ways query: 1,2,0 becomes 2,0,1.
                        servers.add(servers.removeAt(0))
                        val nodesUrl = servers.map { s ->
                            s + "data=" + URLEncoder.encode("node[leisure=playground](" + boundsToString(extendedBounds) + ");out;", "utf-8")
                        }
                        Thread(NodesQueryRunnable(nodesUrl.toTypedArray(), queue)).start()

                        // Blocks until both the ways and nodes threads have put a result; each
                        // puts one even when its query fails.
                        playgrounds.addAll(queue.take())
                        // Results are appended in arrival order, so ways may come before or after
                        // nodes.
                        playgrounds.addAll(queue.take())
                        // Stores the expanded area, not the visible one, so small pans inside the
                        // prefetched margin need no new request. After a failed query no area
                        // counts as loaded, so the next pan tries again.
                        lastBounds = if (failed) null else extendedBounds
                    }
                    return playgrounds
                }
                return null
            }
        }

        override fun onPostExecute(result: List<Playground>?) {
            super.onPostExecute(result)
            // Runs for skipped tasks too, so every onPreExecute increment is undone.
            changePending(-1)

            if (result != null) {
                val bundle = Bundle()
                // Elapsed time since the task was built, logged in seconds: 2500 ms becomes 2.5.
                val period = System.currentTimeMillis() - startTime
                bundle.putDouble("loading_time", period / 1000.0)
                mTracker.logEvent("loaded_playgrounds", bundle)

                playgrounds = result
                playgroundsLoaderListener.onLoaded()
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // Raised before the background work starts, so a following loadPlaygrounds call
            // already sees this task as pending.
            changePending(1)
        }
    }

    /**
     * Collects one response's playgrounds into result: tagged nodes as they close, tagged ways at
     * endDocument once every node position is known. Its lists and map are never cleared, so each
     * document needs a new handler.
     */
    class OsmXmlHandler(private val result: ArrayList<Playground>): DefaultHandler() {

        private val nodes = ArrayList<OsmNode>()
        private val ways = ArrayList<OsmWay>()
        private var currentNode: OsmNode? = null
        private var currentWay: OsmWay? = null
        private var currentName: String? = null
        private var hasPlayground = false
        /**
         * Every node in the response, tagged or not, keyed by numeric id for way lookup.
         */
        private val nodesById = TreeMap<Long, OsmNode>()

        // external entities are never loaded
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource {
            return InputSource(StringReader(""))
        }

        override fun endDocument() {
            super.endDocument()
            // Each way's position is the mean of the nodes found for it, summed as Float; nodeList
            // keeps those nodes in reference order.
            for (way in ways) {
                var lonTotal = 0f
                var latTotal = 0f
                var count = 0
                val nodeList = ArrayList<OsmNode>()
                for (nodeId in way.nodeRefs) {
                    val node = nodesById[nodeId]
                    if (node != null) {
                        lonTotal += node.lon.toFloat()
                        latTotal += node.lat.toFloat()
                        count++
                        nodeList.add(node)
                    }
                }
                // Uses the name the way had at its end tag. A way with none of its nodes in the
                // response gives count 0, so both averages are NaN.
                result.add(Playground((latTotal / count).toDouble(), (lonTotal / count).toDouble(), way.name, "way_"+way.id, nodeList))
            }
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            super.endElement(uri, localName, qName)
            when (qName) {
                "node" -> {
                    if (currentNode != null) {
                        if (hasPlayground) {
                            // The prefix keeps node and way ids apart, since OSM numbers the two
                            // separately.
                            result.add(Playground(currentNode!!.lat, currentNode!!.lon, currentName, "node_"+currentNode!!.id, null))
                        }
                        nodes.add(currentNode!!)
                        // Untagged nodes are stored too, because they are the way members from the
                        // ways query.
                        nodesById[currentNode!!.id.toLong()] = currentNode!!
                    }
                    currentNode = null
                    // Resetting tag state here keeps one element's tags from carrying into the
                    // next.
                    hasPlayground = false
                    currentName = null
                }
                "way" -> {
                    // Ways without a leisure=playground tag are dropped; their nodes still land in
                    // nodesById.
                    if (currentWay != null && hasPlayground) {
                        ways.add(currentWay!!)
                        currentWay!!.name = currentName
                    }
                    hasPlayground = false
                    currentName = null
                }
            }
        }

        override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
            super.startElement(uri, localName, qName, attributes)
            when (qName) {
                "node" -> {
                    currentNode = OsmNode()
                    currentNode!!.id = attributes.getValue("id")
                    // A missing lat or lon throws here, and parseXml then returns null for the
                    // whole response.
                    currentNode!!.lat = attributes.getValue("lat").toDouble()
                    currentNode!!.lon = attributes.getValue("lon").toDouble()
                }
                "way" -> {
                    currentWay = OsmWay()
                    currentWay!!.id = attributes.getValue("id")
                }
                "nd" -> if (currentWay != null) {
                    // References are stored as numbers so they match the nodesById keys.
                    currentWay!!.nodeRefs.add(attributes.getValue("ref").toLong())
                }
                "tag" -> {
                    // Tags apply to whichever node or way is open; only leisure=playground and
                    // name are read.
                    val key = attributes.getValue("k")
                    if (key == "leisure") {
                        val value = attributes.getValue("v")
                        if (value == "playground") {
                            hasPlayground = true
                        }
                    } else if (key == "name") {
                        currentName = attributes.getValue("v")
                    }
                }
            }
        }

    }

    fun reload(currentCamPos: LatLngBounds) {
        // Clearing lastBounds makes the next task query even when the view lies inside the last
        // loaded area.
        lastBounds = null
        loadPlaygrounds(currentCamPos)
    }

    fun loadPlaygrounds(currentCamPos: LatLngBounds) {
        // Calls made while ten or more tasks are pending are dropped, not queued.
        if (pendingRequests < 10) {
            PlaygroundsTask(currentCamPos).execute(currentCamPos)
        }
    }

    interface PlaygroundsLoaderListener {
        /**
         * Receives the count of pending tasks after each change.
         */
        fun onProgress(howMany: Int)
        /**
         * Called after playgrounds has been replaced with a new list.
         */
        fun onLoaded()
    }

}
