/*
 * Holds at most one current resource, each with a new generation and a clock value, and keeps
 * retired ones until their native release succeeds. acquire creates a resource and holds its
 * semaphore permit; markReady moves it from CREATING to READY and frees the permit. takeCurrent or
 * releaseCurrent retire it, and retiredCompletions gathers the release futures still pending.
 */
package com.dc.dcsdk

import app.stream.NativeReleaseResult
import java.util.concurrent.CompletableFuture

/**
 * 播放资源池：按代际创建当前资源，并保留已退休资源直到其原生释放成功。
 */
internal class ResourcePool(private val clock: () -> Any?) {

    @Suppress("RedundantVisibilityModifier")
    sealed class Acquisition {
        class Acquired(val resource: PooledResource) : Acquisition()
        class Ready(val resource: PooledResource) : Acquisition()
        object Unavailable : Acquisition()
    }
    private val lock = Any()
    private val retired = mutableSetOf<PooledResource>()
    private var current: PooledResource? = null
    private var generation = 0L

    /**
     * 在同一把池锁内完成代际创建、信号量初始获取与当前资源登记。
     */
    fun acquire(allowed: () -> Boolean): Acquisition = synchronized(lock) {
        if (!allowed()) return@synchronized Acquisition.Unavailable
        // An existing resource counts only when READY; one still CREATING, or left CREATING by a
        // failed markReady, yields Unavailable.
        current?.let { return@synchronized it.takeIf { resource -> resource.state == PooledResource.ResourceState.READY }?.let(Acquisition::Ready)
            ?: Acquisition.Unavailable }
        val resource = PooledResource(++generation, clock())
        // The creator holds this permit until markReady releases it.
        resource.semaphore.tryAcquire()
        current = resource
        Acquisition.Acquired(resource)
    }

    fun peekReady(): PooledResource? = synchronized(lock) {
        current?.takeIf { it.state == PooledResource.ResourceState.READY }
    }

    fun markReady(resource: PooledResource, success: Boolean): Boolean {
        val ready = synchronized(lock) {
            val accepted = success && current === resource &&
                resource.state == PooledResource.ResourceState.CREATING
            if (accepted) {
                resource.state = PooledResource.ResourceState.READY
            }
            accepted
        }
        // Released whether or not the resource was accepted.
        resource.semaphore.release()
        return ready
    }

    fun takeCurrent(): PooledResource? = synchronized(lock) {
        val resource = current ?: return@synchronized null
        current = null
        retire(resource)
        resource
    }

    /**
     * Unlike takeCurrent, does nothing if another resource has replaced expected.
     */
    fun releaseCurrent(expected: PooledResource): Boolean = synchronized(lock) {
        if (current !== expected) return@synchronized false
        current = null
        retire(expected)
        true
    }

    private fun retire(resource: PooledResource) {
        resource.state = PooledResource.ResourceState.RETIRED
        resource.semaphore.seal()
        retired += resource
        // Failed releases stay in retired; an already completed future runs this callback at once
        // on this thread, which already holds the reentrant lock.
        resource.completion.thenAccept { result ->
            if (result.isSuccess) {
                synchronized(lock) { retired -= resource }
            }
        }
    }

    /** 在池锁内收集所有已退休资源的释放结果。 */
    fun retiredCompletions(): List<CompletableFuture<NativeReleaseResult>> =
        synchronized(lock) { retired.map(PooledResource::completion) }
}
