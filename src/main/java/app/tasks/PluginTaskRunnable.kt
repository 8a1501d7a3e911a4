/*
 * Packs one unit of work into a Runnable: a constructor stores an integer kind and up to three
 * objects, and run() switches on kind, casts the three stored values to the types that case
 * expects and does the work. The cases cover Flutter plugin calls into Firebase (App Check token
 * channels, callable functions, auth tokens, Firestore document reads and writes, batches, cache
 * indexes) and Firestore client internals (bundle loading, local mutation writes, named queries,
 * listen targets). They also cover render setup, frame handling, transport event scheduling and
 * emoji font loading. Most cases report their outcome through the third object, such as a
 * TaskCompletionSource, Completer or reply, rather than by throwing. The kind and the order of the
 * three objects must agree, because a mismatch shows up only as a ClassCastException when run()
 * executes.
 */
package app.tasks

import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.lifecycle.e0_2
import androidx.lifecycle.i0_2

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.LoadBundleTaskProgress
import com.google.firebase.firestore.PersistentCacheSettings
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.j0_2
import com.google.firebase.messaging.FirebaseMessagingService

import io.flutter.plugins.firebase.auth.m_2
import io.flutter.plugins.firebase.auth.r_2
import io.flutter.plugins.firebase.firestore.f0_2
import io.flutter.plugins.firebase.firestore.h0_2
import io.flutter.plugins.firebase.firestore.i_2
import io.flutter.plugins.firebase.firestore.p_2
import io.flutter.plugins.firebase.firestore.t_2
import io.flutter.plugins.firebase.firestore.w_2

import java.io.IOException
import java.io.Serializable
import java.net.URL
import java.util.Date
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import analytics.EventBridge
import appcheck.AppCheckPlugin
import appcheck.TokenStreamHandler
import authsupport.AuthUtils
import bundle.BundleApplier
import bundle.BundleHeader
import bundle.BundleStream
import bundle.StoredQuery
import callables.CallConfig
import callables.CallOptions
import callables.CompositeTask
import callbacks.LoadResult
import capture.Frame
import channels.StreamChannel
import client.AsyncListener
import client.ClientCore
import client.ClientTask
import client.QuerySpec
import client.TargetSpec
import common.BatchWriter
import common.DisplayRange
import common.HostedView
import common.IndexedCall
import continuations.ContinuationAdapter
import conversion.Converters
import dispatch.Dispatcher
import effects.EffectProcessor
import effects.OutputSurface
import emoji.LoadCallback
import errors.ErrorFactory
import events.EventSink
import fonts.FontConfigs
import functions.FunctionsPlugin
import futures.Completer
import helpers.PigeonUtils
import imaging.ImageOutput
import loaders.EmojiLoader
import local.Purpose
import local.TargetHolder
import local.TargetRecord
import local.WriteResult
import mutations.DeleteMutation
import mutations.Mutation
import mutations.PatchMutation
import mutations.Precondition
import platform.Apps
import platform.WriteTime
import processing.SurfaceWorker
import queues.ClientProvider
import references.CallableReference
import remote.HostPort
import replies.Reply
import scheduling.EventScheduler
import support.Converter
import support.SaveTask
import sync.Component
import transport.TransportEvent
import transport.TransportTarget
import views.FragmentRecord
import views.FrameProcessor
import views.ResultDispatcher

/**
 * Runnable that performs one of several plugin, Firestore and rendering tasks,
 * selected by [kind], on the three captured values.
 */
class PluginTaskRunnable : Runnable {

    /**
     * Selects the branch of run(). Three constructors fix it at 18, 20 or 22, and the others take
     * it from the caller; any value outside 0 to 27 falls through to the emoji font case.
     */
    @JvmField
    val kind: Int

    /**
     * The meaning of first, second and third depends on kind, and so does their order. For
     * example, kinds 6 to 8 expect the Firestore app first and the request second, while kind 9
     * expects the request first and the app second.
     */
    @JvmField
    val first: Any?

    @JvmField
    val second: Any?

    @JvmField
    val third: Any?

    private var callback: okhttp3.a_2? = null

    /**
     * Fixes kind at 18, whose branch initialises the processor's renderer with the range and
     * settles the completer.
     */
    constructor(processor: EffectProcessor, range: DisplayRange, completer: Completer) {
        kind = 18
        first = processor
        second = range
        third = completer
    }

    /**
     * General constructor that stores the arguments without checking them. The caller must pass
     * the objects in the order that the chosen kind casts them in run().
     */
    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Used for kinds 15 and 16. The third object must be an ImageOutput for 15 or an EventSink for
     * 16, and both branches turn the frame into the processor's input through Converter.convert.
     */
    constructor(processor: FrameProcessor, converter: Converter, frame: Frame, target: Any?, kind: Int) {
        this.kind = kind
        first = processor
        second = frame
        third = target
    }

    /**
     * Fixes kind at 20, which mirrors kind 18 but initialises the worker's renderer.
     */
    constructor(worker: SurfaceWorker, range: DisplayRange, completer: Completer) {
        kind = 20
        first = worker
        second = range
        third = completer
    }

    /**
     * Fixes kind at 22. The callback goes in its own field because the three slots already hold
     * the scheduler, target and event; every other constructor leaves it null.
     */
    constructor(scheduler: EventScheduler, target: TransportTarget, callback: okhttp3.a_2, event: TransportEvent) {
        kind = 22
        first = scheduler
        second = target
        third = event
        this.callback = callback
    }

    /**
     * Reads a bundle element by element, reports progress on the LoadBundleTask and applies the
     * bundle to the local store. Any exception becomes a single INVALID_ARGUMENT failure, and the
     * input stream is closed on every path.
     */
    private fun loadBundle() {
        val client = first as ClientCore
        val stream = second as BundleStream
        val input = stream.input
        val task = third as LoadBundleTask
        val syncEngine = client.syncEngine
        val localStore = syncEngine.store
        val storage = localStore.store
        // The outer try/finally closes the input after both success and failure, including the
        // case where the header is invalid.
        try {
            try {
                var metadata = stream.metadata
                // The header may already have been read and cached on the stream. Otherwise the
                // first element must be a BundleHeader, and resetting bytesRead to zero makes
                // later byte counts start after the header.
                if (metadata == null) {
                    val element = stream.nextElement()
                    if (element !is BundleHeader) {
                        stream.fail("Expected first element in bundle to be a metadata object")
                        // If fail returns normally, this throw still ends the load, and the catch
                        // below turns it into the bundle failure.
                        throw NullPointerException()
                    }
                    metadata = element
                    stream.metadata = metadata
                    stream.bytesRead = 0L
                }
                // When the store reports a newer bundle as already present, the load is reported
                // as complete at full document and byte totals, and no further elements are read.
                if (storage.call("Has newer bundle", IndexedCall(20, localStore, metadata)) as Boolean) {
                    task.b(
                        LoadBundleTaskProgress(
                            metadata.totalDocuments,
                            metadata.totalDocuments,
                            metadata.totalBytes,
                            metadata.totalBytes,
                            null,
                            LoadBundleTaskProgress.TaskState.SUCCESS
                        )
                    )
                } else {
                    // The load starts with a RUNNING progress of 0 documents and 0 bytes out of
                    // the header totals.
                    task.c(
                        LoadBundleTaskProgress(
                            0,
                            metadata.totalDocuments,
                            0L,
                            metadata.totalBytes,
                            null,
                            LoadBundleTaskProgress.TaskState.RUNNING
                        )
                    )
                    val bundleLoader = BundleApplier(localStore, metadata)
                    // Holds bytesRead as it was at the previous element, so that each addElement
                    // call receives only the bytes that element added. For example, readings of
                    // 300 and then 750 give deltas of 300 and 450.
                    var previousProgressBytesLoaded: Long = 0
                    while (true) {
                        // Header check repeated inside the loop, with the same failure path as the
                        // check before the loop.
                        if (stream.metadata == null) {
                            val header = stream.nextElement()
                            if (header !is BundleHeader) {
                                stream.fail("Expected first element in bundle to be a metadata object")
                                throw NullPointerException()
                            }
                            stream.metadata = header
                            stream.bytesRead = 0L
                        }
                        // A null element marks the end of the stream and is the loop's only normal
                        // exit.
                        val nextElement = stream.nextElement()
                        if (nextElement == null) {
                            // Changes collected by the applier are emitted once, at the end. They
                            // are followed by the "Save bundle" write and then the final SUCCESS
                            // progress, so a failure part-way through emits nothing.
                            syncEngine.emitChanges(bundleLoader.applyChanges(), null)
                            storage.run("Save bundle", SaveTask(17, localStore, metadata))
                            task.b(
                                LoadBundleTaskProgress(
                                    metadata.totalDocuments,
                                    metadata.totalDocuments,
                                    metadata.totalBytes,
                                    metadata.totalBytes,
                                    null,
                                    LoadBundleTaskProgress.TaskState.SUCCESS
                                )
                            )
                            break
                        }
                        val progressBytesLoaded: Long = stream.bytesRead
                        val progress = bundleLoader.addElement(nextElement, progressBytesLoaded - previousProgressBytesLoaded)
                        // addElement may return null for an element, and in that case no progress
                        // is sent for it.
                        if (progress != null) {
                            task.c(progress)
                        }
                        previousProgressBytesLoaded = progressBytesLoaded
                    }
                }
            } catch (e: Exception) {
                // Every exception, including the header failures above, is wrapped with
                // INVALID_ARGUMENT and keeps the original as its cause.
                Logging.warn("Firestore", "Loading bundle failed : %s", e)
                task.a(
                    FirebaseFirestoreException(
                        "Bundle failed to load",
                        FirebaseFirestoreException.Code.INVALID_ARGUMENT,
                        e
                    )
                )
            }
        } finally {
            // A failure to close is only logged and does not change the outcome already reported
            // on the task.
            try {
                input.close()
            } catch (e: IOException) {
                Logging.warn("SyncEngine", "Exception while closing bundle", e)
            }
        }
    }

    /**
     * Allocates a target id, records a LISTEN target for the query at the store's last snapshot
     * version and registers it. The id is the generator's current value, and the generator then
     * moves on by 2: if next is 4, the target gets 4 and next becomes 6, so ids keep the parity of
     * the starting value.
     */
    private fun startListen() {
        val localStore = first as Component
        val target = second as TargetHolder
        val query = third as TargetSpec
        val idGenerator = localStore.idGenerator
        val targetId = idGenerator.next
        idGenerator.next = targetId + 2
        target.targetId = targetId
        val targetData = TargetRecord(
            query,
            targetId,
            localStore.store.targets().lastSnapshotVersion(),
            Purpose.LISTEN
        )
        target.targetData = targetData
        localStore.registry.add(targetData)
    }

    /**
     * Each branch runs synchronously on the calling thread. Several branches block in Tasks.await,
     * which throws when called on the Android main thread, so the caller has to run them
     * elsewhere.
     */
    override fun run() {
        when (kind) {
            // Invokes the callable and continues the returned task on the given executor through a
            // ContinuationAdapter bound to completion. A synchronous Exception goes straight to
            // completion, and any other Throwable is wrapped in IllegalStateException, so
            // completion is settled either way.
            0 -> {
                val callable = first as j0_2
                val executor = second as Executor
                val completion = third as TaskCompletionSource<Any?>
                try {
                    (callable.call() as Task<Any?>).continueWith(executor, ContinuationAdapter(completion, 13))
                } catch (e: Exception) {
                    completion.setException(e)
                } catch (e: Throwable) {
                    completion.setException(IllegalStateException("Unhandled throwable in callTask.", e))
                }
            }
            // Requires appName; a missing value makes requireNonNull throw, and the catch reports
            // that on the task. The result is the channel name, which ends with the app name: an
            // app called app1 gives "plugins.flutter.io/firebase_app_check/token/app1".
            1 -> {
                val plugin = first as AppCheckPlugin
                val arguments = second as Map<String, Any?>
                val taskCompletionSource = third as TaskCompletionSource<Any?>
                try {
                    val appNameValue = arguments["appName"]
                    Objects.requireNonNull(appNameValue)
                    val appName = appNameValue as String
                    val appCheck = AppCheckPlugin.appCheckFrom(arguments)
                    val handler = TokenStreamHandler(appCheck, 0)
                    val channelName = "plugins.flutter.io/firebase_app_check/token/" + appName
                    val channel = StreamChannel(plugin.messenger, channelName)
                    channel.setHandler(handler)
                    // Keeps the handler in the plugin's map keyed by its channel, so the plugin
                    // holds a reference to every token channel it has opened.
                    plugin.streamHandlers.put(channel, handler)
                    taskCompletionSource.setResult(channelName)
                } catch (e: Exception) {
                    taskCompletionSource.setException(e)
                }
            }
            // A non-null throwable takes precedence over the items. Otherwise onResult receives
            // the items as they are, and they may be null.
            2 -> {
                val throwable = first as Throwable?
                val dispatcher = second as ResultDispatcher
                val items = third as List<*>?
                if (throwable != null) {
                    dispatcher.callback.onError(throwable)
                } else {
                    dispatcher.callback.onResult(items)
                }
            }
            // Searches the records in order for the first one whose key equals fragmentId; each
            // element must be a FragmentRecord or the cast fails. If no record matches, or the
            // match has no lifecycle data, nothing is done with the observer.
            3 -> {
                val records = first as ArrayList<*>
                val observer = second as e0_2
                val fragmentId = third as String
                var index = 0
                var found: Any? = null
                try {
                    val size = records.size
                    while (index < size) {
                        val record = records[index]
                        index++
                        if ((record as FragmentRecord).key() == fragmentId) {
                            found = record
                            break
                        }
                    }
                    val host: HostedView? = found as FragmentRecord?
                    if (host != null) {
                        val liveData = host.lifecycleData()
                        if (liveData != null) {
                            liveData.j(observer)
                            return
                        }
                    }
                    return
                } catch (e: IllegalArgumentException) {
                    // A failed lookup leaves the observer registered.
                }
                return
            }
            // Builds a callable reference from the Flutter arguments, calls it and blocks for the
            // result, then completes the task with the result's data. limitedUseAppCheckToken is
            // required, while functionName, functionUri, origin and timeout are optional.
            4 -> {
                val plugin = first as FunctionsPlugin
                val arguments = second as Map<String, Any?>
                val taskCompletionSource = third as TaskCompletionSource<Any?>
                try {
                    val functions = FunctionsPlugin.functionsFrom(arguments)
                    val functionName = arguments["functionName"] as String?
                    val functionUri = arguments["functionUri"] as String?
                    val origin = arguments["origin"] as String?
                    val timeoutNumber = arguments["timeout"] as Number?
                    var timeout: Int? = null
                    // The timeout is read as any Number and truncated to Int, then applied below
                    // in milliseconds. For example, 30000 becomes a 30000 ms timeout.
                    if (timeoutNumber != null) {
                        timeout = timeoutNumber.toInt()
                    }
                    val limitedUseValue = arguments["limitedUseAppCheckToken"]
                    Objects.requireNonNull(limitedUseValue)
                    val limitedUseAppCheckToken = limitedUseValue as Boolean
                    val parameters = arguments["parameters"]
                    if (origin != null) {
                        val uri = Uri.parse(origin)
                        functions.emulatorSettings = HostPort(uri.host, uri.port, 3)
                    }
                    val options = CallOptions(limitedUseAppCheckToken)
                    val reference: CallableReference
                    // functionName wins when both it and functionUri are given. Having neither is
                    // an error, which the catch reports.
                    if (functionName != null) {
                        reference = CallableReference(functions, functionName, CallConfig(options))
                    } else {
                        if (functionUri == null) {
                            throw IllegalArgumentException("Either functionName or functionUri must be set")
                        }
                        // An unparsable URI throws MalformedURLException, which the catch reports
                        // on the task.
                        val url = URL(functionUri)
                        reference = CallableReference(functions, url, CallConfig(options))
                    }
                    if (timeout != null) {
                        val config = reference.config
                        config.timeout = timeout.toLong()
                        config.timeUnit = TimeUnit.MILLISECONDS
                    }
                    taskCompletionSource.setResult(Tasks.await(reference.call(parameters)).data)
                } catch (e: Exception) {
                    taskCompletionSource.setException(e)
                }
            }
            // With no signed-in user, the reply gets the no-user error and no token is requested.
            // Otherwise the token task for the user's app is awaited with forceRefresh and
            // converted for the reply.
            5 -> {
                val pigeonApp = first as m_2
                val result = second as Reply
                val forceRefresh = third as Boolean
                val user = AuthUtils.currentUser(pigeonApp)
                if (user == null) {
                    result.error(ErrorFactory.noUser())
                } else {
                    try {
                        result.success(
                            PigeonUtils.toPigeonToken(
                                Tasks.await(
                                    FirebaseAuth.getInstance(Apps.named(user.appName))
                                        .i(user, forceRefresh)
                                )
                            )
                        )
                    } catch (e: Exception) {
                        // Failures of the token request, including interruption of the await,
                        // reach the reply as a converted error instead of escaping run().
                        result.error(ErrorFactory.fromException(e))
                    }
                }
            }
            // Awaits the task built for the document path and then replies with null, so the
            // caller receives only completion or an error.
            6 -> {
                val pigeonApp = first as t_2
                val documentPath = second as String
                val result = third as r_2
                try {
                    Tasks.await(i_2.a(pigeonApp).i(documentPath))
                    result.d(null)
                } catch (e: Exception) {
                    PigeonUtils.reportError(result, e)
                }
            }
            // Awaits the task for the document at request.a and replies with the task's result
            // cast to Void.
            7 -> {
                val pigeonApp = first as t_2
                val request = second as p_2
                val result = third as r_2
                try {
                    result.d(Tasks.await(i_2.a(pigeonApp).d(request.a).b()) as Void?)
                } catch (e: Exception) {
                    PigeonUtils.reportError(result, e)
                }
            }
            // Writes request.b to the document with options chosen in this order: the merge flag
            // when it is true, then the mergeFields list converted to field paths, then the plain
            // variant. For example, merge null with mergeFields ["a.b"] takes the field-path form.
            // Null data makes requireNonNull throw, which is reported.
            8 -> {
                val pigeonApp = first as t_2
                val request = second as p_2
                val result = third as r_2
                try {
                    val reference = i_2.a(pigeonApp).d(request.a)
                    val data = request.b
                    Objects.requireNonNull(data)
                    val merge = request.c.a
                    val task: Task<*>
                    if (merge != null && merge) {
                        task = reference.e(data, SetOptions.d)
                    } else {
                        val mergeFields = request.c.b
                        task = if (mergeFields != null) {
                            reference.e(data, SetOptions.a(Converters.toFieldPaths(mergeFields)))
                        } else {
                            reference.e(data, SetOptions.c)
                        }
                    }
                    result.d(Tasks.await(task) as Void?)
                } catch (e: Exception) {
                    PigeonUtils.reportError(result, e)
                }
            }
            // The read source and the server-timestamp behaviour come from request.d and
            // request.e, and the awaited snapshot is converted for the reply. Unlike the
            // neighbouring cases, the request comes first and the app second.
            9 -> {
                val request = first as p_2
                val pigeonApp = second as t_2
                val result = third as r_2
                try {
                    val source = Converters.toSource(request.d)
                    result.d(
                        Converters.toPigeonSnapshot(
                            Tasks.await(i_2.a(pigeonApp).d(request.a).c(source)),
                            Converters.toServerTimestampBehavior(request.e)
                        )
                    )
                } catch (e: Exception) {
                    PigeonUtils.reportError(result, e)
                }
            }
            // Turns each command into a write in one batch and commits the batch only after every
            // command has been added. Any failure, including a null type or path, is reported and
            // leaves the batch uncommitted. An empty list commits an empty batch, and a type other
            // than the three handled adds nothing.
            10 -> {
                val pigeonApp = first as t_2
                val commands = second as List<f0_2>
                val result = third as r_2
                try {
                    val firestore = i_2.a(pigeonApp)
                    firestore.k.ensureConfigured()
                    val batch = BatchWriter(firestore)
                    val mutations = batch.mutations
                    val batchFirestore = batch.firestore
                    for (command in commands) {
                        val type = command.a
                        Objects.requireNonNull(type)
                        val path = command.b
                        Objects.requireNonNull(path)
                        val data = command.c
                        val reference = firestore.d(path)
                        val key = reference.a
                        when (type) {
                            // A delete carries no precondition, so it applies whether or not the
                            // document exists.
                            h0_2.DELETE_TYPE -> {
                                batchFirestore.k(reference)
                                batch.verifyNotCommitted()
                                mutations.add(DeleteMutation(key, Precondition.NONE))
                            }
                            // An update is parsed into data, mask and transforms, and the document
                            // must exist for it to apply because of the exists(true) precondition.
                            h0_2.UPDATE -> {
                                Objects.requireNonNull(data)
                                val parsed = batchFirestore.h.parseUpdateData(data)
                                batchFirestore.k(reference)
                                batch.verifyNotCommitted()
                                val precondition = Precondition.exists(true)
                                mutations.add(PatchMutation(key, parsed.data, parsed.mask, precondition, parsed.transforms))
                            }
                            // A set chooses its options the same way as kind 8; each continue
                            // moves to the next command once that set has been added.
                            h0_2.SET -> {
                                val option = command.d
                                Objects.requireNonNull(option)
                                val merge = option.a
                                if (merge != null && merge) {
                                    Objects.requireNonNull(data)
                                    batch.set(reference, data, SetOptions.d)
                                    continue
                                }
                                val mergeFields = option.b
                                if (mergeFields != null) {
                                    val fieldPaths = Converters.toFieldPaths(mergeFields)
                                    Objects.requireNonNull(data)
                                    batch.set(reference, data, SetOptions.a(fieldPaths))
                                    continue
                                }
                                Objects.requireNonNull(data)
                                batch.set(reference, data, SetOptions.c)
                            }
                        }
                    }
                    // Blocks until the commit finishes; only then does the reply receive null.
                    Tasks.await(batch.commit())
                    result.d(null)
                } catch (e: Exception) {
                    PigeonUtils.reportError(result, e)
                }
            }
            // Creates the cache index manager on first use and then performs the requested action
            // on it. Nothing here catches exceptions, and the reply receives null both after the
            // action and when no manager exists.
            11 -> {
                val pigeonApp = first as t_2
                val action = second as w_2
                val result = third as r_2
                val firestore = i_2.a(pigeonApp)
                val provider = firestore.k
                provider.ensureConfigured()
                if (firestore.m == null) {
                    val settings = firestore.j
                    val cacheSettings = settings.e
                    // The manager is created and cached on firestore.m only when the cache
                    // settings are PersistentCacheSettings, or when there are no cache settings
                    // and settings.c is true.
                    if ((if (cacheSettings != null) cacheSettings is PersistentCacheSettings else settings.c) ||
                        cacheSettings is PersistentCacheSettings
                    ) {
                        val manager = i0_2(3, false)
                        manager.b = provider
                        firestore.m = manager
                    }
                }
                val indexManager = firestore.m
                if (indexManager != null) {
                    when (action) {
                        w_2.ENABLE_INDEX_AUTO_CREATION -> {
                            val guard = indexManager.b as ClientProvider
                            // Configuration and client access run under the provider's lock, so
                            // they cannot interleave with other code that locks the same provider.
                            synchronized(guard) {
                                guard.ensureConfigured()
                                (guard.client as ClientCore).setIndexAutoCreation(true)
                            }
                        }
                        w_2.DISABLE_INDEX_AUTO_CREATION -> {
                            val guard = indexManager.b as ClientProvider
                            synchronized(guard) {
                                guard.ensureConfigured()
                                (guard.client as ClientCore).setIndexAutoCreation(false)
                            }
                        }
                        w_2.DELETE_ALL_INDEXES -> {
                            val guard = indexManager.b as ClientProvider
                            synchronized(guard) {
                                guard.ensureConfigured()
                                val client = guard.client as ClientCore
                                // The client's termination check runs before the delete task is
                                // queued. The deletion itself runs later on the client's queue, so
                                // the reply does not wait for it.
                                client.verifyNotTerminated()
                                client.queue.enqueue(ClientTask(client, 3))
                            }
                        }
                    }
                } else {
                    Log.d("FlutterFirestorePlugin", "`PersistentCacheIndexManager` is not available.")
                }
                result.d(null)
            }
            // Updates the document with keys that may be Strings or FieldPaths. Strings are
            // converted, and any other key type is rejected before any write. A non-map payload
            // fails the cast and an empty map fails at iterator().next(); both are reported on the
            // result.
            12 -> {
                val pigeonApp = first as t_2
                val request = second as p_2
                val result = third as r_2
                try {
                    val reference = i_2.a(pigeonApp).d(request.a)
                    val data = request.b
                    Objects.requireNonNull(data)
                    val map = data as Map<*, *>
                    val fieldData = HashMap<FieldPath, Any?>()
                    for (key in map.keys) {
                        if (key is String) {
                            fieldData.put(FieldPath.b(key), map[key])
                            continue
                        }
                        if (key !is FieldPath) {
                            throw IllegalArgumentException("Invalid key type in update data. Supported types are String and FieldPath.")
                        }
                        fieldData.put(key, map[key])
                    }
                    // The update call takes the first field and value separately, followed by
                    // alternating field and value pairs. For example, {a: 1, b: 2} could become a,
                    // 1 plus [b, 2]. Which entry comes first follows HashMap iteration order.
                    val firstField = fieldData.keys.iterator().next()
                    val firstValue = fieldData[firstField]
                    val moreFieldsAndValues = ArrayList<Any?>()
                    for (field in fieldData.keys) {
                        if (field == firstField) {
                            continue
                        }
                        moreFieldsAndValues.add(field)
                        moreFieldsAndValues.add(fieldData[field])
                    }
                    result.d(Tasks.await(reference.f(firstField, firstValue, *moreFieldsAndValues.toTypedArray())) as Void?)
                } catch (e: Exception) {
                    PigeonUtils.reportError(result, e)
                }
            }
            // The event is forwarded only when the bridge has a dispatcher; otherwise it is
            // dropped without notice.
            13 -> {
                val bridge = first as EventBridge
                val eventName = second as String
                val parameters = third as Serializable?
                val dispatcher = bridge.dispatcher
                if (dispatcher != null) {
                    dispatcher.send(eventName, parameters, null)
                }
            }
            // The completion source always receives a null result, even when handling the intent
            // throws. In that case the exception still leaves run() after the finally block.
            14 -> {
                val messagingHandler = first as FirebaseMessagingService
                val intent = second as Intent
                val completionSource = third as TaskCompletionSource<Any?>
                try {
                    messagingHandler.b(intent)
                } finally {
                    completionSource.setResult(null)
                }
            }
            // The frame is converted before it is processed, and the processor writes to the given
            // image output.
            15 -> {
                val processor = first as FrameProcessor
                val frame = second as Frame
                val output = third as ImageOutput
                processor.process(Converter.convert(frame), output)
            }
            // Same conversion as kind 15, but the processor reports to an event sink instead of an
            // image output.
            16 -> {
                val processor = first as FrameProcessor
                val frame = second as Frame
                val sink = third as EventSink
                processor.handle(Converter.convert(frame), sink)
            }
            // Runs exactly one of the two runnables on the current thread, chosen by the
            // processor's closed flag at this moment.
            17 -> {
                val processor = first as EffectProcessor
                val whenClosed = second as Runnable
                val task = third as Runnable
                if (processor.closed) {
                    whenClosed.run()
                } else {
                    task.run()
                }
            }
            // Only RuntimeExceptions are passed to the completer; an Error escapes run() and
            // leaves the completer unset.
            18 -> {
                val processor = first as EffectProcessor
                val range = second as DisplayRange
                val completer = third as Completer
                try {
                    processor.renderer.init(range)
                    completer.set(null)
                } catch (e: RuntimeException) {
                    completer.setException(e)
                }
            }
            // Hands the map entry to the dispatcher for the given output surface.
            19 -> (first as Dispatcher).deliver(second as OutputSurface, third as Map.Entry<*, *>)
            // Same contract as kind 18, applied to the worker's renderer.
            20 -> {
                val worker = first as SurfaceWorker
                val range = second as DisplayRange
                val completer = third as Completer
                try {
                    worker.renderer.init(range)
                    completer.set(null)
                } catch (e: RuntimeException) {
                    completer.setException(e)
                }
            }
            // Same choice as kind 17, made on the worker's closed flag.
            21 -> {
                val worker = first as SurfaceWorker
                val whenClosed = second as Runnable
                val task = third as Runnable
                if (worker.closed) {
                    whenClosed.run()
                } else {
                    task.run()
                }
            }
            // Finds the backend by the transport's name, decorates the event and runs the
            // scheduling step inside the scheduler's critical section. The callback, when present,
            // receives null on success or the error.
            22 -> {
                val scheduler = first as EventScheduler
                val transport = second as TransportTarget
                val backendName = transport.backendName
                val event = third as TransportEvent
                val logger = EventScheduler.LOGGER
                try {
                    val backend = scheduler.backendRegistry.get(backendName)
                    // An unregistered backend is logged, the event is dropped and the callback gets
                    // the error.
                    if (backend == null) {
                        val message = "Transport backend '" + backendName + "' is not registered"
                        logger.warning(message)
                        callback?.onSchedule(IllegalArgumentException(message))
                    } else {
                        val decorated = backend.decorate(event)
                        scheduler.guard.runCriticalSection(
                            com.google.firebase.firestore.h0_2(scheduler, transport, decorated, 3)
                        )
                        // Success is signalled only after the critical section returns, so the
                        // callback sees null once the event has been handed over.
                        callback?.onSchedule(null)
                    }
                } catch (e: Exception) {
                    // Scheduling failures are logged and handed to the callback, not rethrown.
                    logger.warning("Error scheduling event " + e.message)
                    callback?.onSchedule(e)
                }
            }
            // A muted listener drops the event. Otherwise the value and the error are passed on
            // together, either of which may be null.
            23 -> {
                val listener = first as AsyncListener
                val value = second
                val error = third as FirebaseFirestoreException?
                if (!listener.muted) {
                    listener.delegate.onEvent(value, error)
                }
            }
            // Writes the mutations to the local store in one "Locally write mutations" step
            // stamped with the current time. It then files completion under the current user and
            // the new batch id, emits the resulting changes and flushes the remote store.
            // assertCallback runs first, before anything is written.
            24 -> {
                val client = first as ClientCore
                val mutations = second as List<Mutation>
                val completion = third as TaskCompletionSource<Any?>
                val syncEngine = client.syncEngine
                syncEngine.assertCallback("writeMutations")
                val localStore = syncEngine.store
                val localWriteTime = WriteTime(Date())
                // Keys are collected into a set, so several mutations on the same document
                // contribute that key once.
                val keys = HashSet<Any?>()
                for (mutation in mutations) {
                    keys.add(mutation.key)
                }
                val writeResult = localStore.store.call(
                    "Locally write mutations",
                    CompositeTask(localStore, keys, mutations, localWriteTime, 4)
                ) as WriteResult
                val batchId = writeResult.batchId
                val userCallbacks = syncEngine.registry
                // The per-user map is created on that user's first write, and completion is stored
                // in it under the batch id.
                var callbacks = userCallbacks.get(syncEngine.currentUser)
                if (callbacks == null) {
                    callbacks = HashMap()
                    userCallbacks.put(syncEngine.currentUser, callbacks)
                }
                callbacks.put(batchId, completion)
                syncEngine.emitChanges(writeResult.changes, null)
                syncEngine.remoteStore.flush()
            }
            // Looks up a stored query by name. An unknown name completes with null rather than
            // failing, and a match is rebuilt as a QuerySpec from the target's path, filters,
            // ordering, limit and bounds together with the record's limit type.
            25 -> {
                val client = first as ClientCore
                val queryName = second as String
                val completion = third as TaskCompletionSource<Any?>
                val localStore = client.localStore
                val namedQuery = localStore.store.call(
                    "Get named query",
                    IndexedCall(21, localStore, queryName)
                ) as StoredQuery?
                if (namedQuery != null) {
                    val record = namedQuery.query
                    val target = record.target
                    completion.setResult(
                        QuerySpec(
                            target.path,
                            target.collectionGroup,
                            target.filters,
                            target.orderBy,
                            target.limit,
                            record.limitType,
                            target.startAt,
                            target.endAt
                        )
                    )
                } else {
                    completion.setResult(null)
                }
            }
            // Delegates to the bundle loader above, using the client, stream and task held in the
            // three slots.
            26 -> loadBundle()
            // Delegates to the target allocation above, using the component, holder and query held
            // in the three slots.
            27 -> startListen()
            else -> {
                // Every kind outside 0 to 27 lands here and loads the emoji font. A device without
                // a font provider fails at once with a RuntimeException, which the catch reports.
                val emojiLoader = first as EmojiLoader
                val future = second as LoadResult
                val executor = third as ThreadPoolExecutor
                try {
                    val config = FontConfigs.create(emojiLoader.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val fontLoader = config.loader
                    // The loader's executor is replaced while holding the loader's own lock, so
                    // other code that locks it sees either the old executor or the new one.
                    synchronized(fontLoader.lock) {
                        fontLoader.executor = executor
                    }
                    config.loader.load(LoadCallback(future, executor))
                } catch (throwable: Throwable) {
                    // On any failure the result is failed and the executor is shut down. On
                    // success the executor is left running for the loader and its callback to use.
                    future.fail(throwable)
                    executor.shutdown()
                }
            }
        }
    }
}
