package views

import androidx.lifecycle.LiveData
import common.HostedView
import events.EventSink
import imaging.ImageOutput

class ResultDispatcher(@JvmField val callback: Callback) {
    interface Callback {
        fun onResult(items: List<*>?)

        fun onError(error: Throwable)
    }
}

class FragmentRecord(private val key: String, private val data: LiveData?) : HostedView {
    fun key() = key

    override fun lifecycleData() = data
}

/** Hands a converted camera image to the image output or to the event sink. */
class FrameProcessor {
    fun process(image: Map<String, Any?>, output: ImageOutput) = output.onImage(image)

    fun handle(image: Map<String, Any?>, sink: EventSink) = sink.success(image)
}
