package app.tasks

import io.flutter.plugins.firebase.auth.r_2
import replies.Reply

/** Records what a Pigeon result or a Reply is given. */
class Recorder : r_2, Reply {
    val values = ArrayList<Any?>()
    val errors = ArrayList<Throwable>()

    override fun d(value: Any?) {
        values.add(value)
    }

    override fun a(error: Throwable) {
        errors.add(error)
    }

    override fun success(value: Any?) = d(value)

    override fun error(t: Throwable) = a(t)
}
