package com.syvotia.android.ai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.syvotia.core.ai.AiPackDownloader
import com.syvotia.core.ai.AiPackEndpointConfig
import com.syvotia.core.ai.AiPackRemoteInfo
import com.syvotia.core.ai.CancelToken
import com.syvotia.core.ai.OfflineAiPack
import com.syvotia.core.ai.aiJson
import com.syvotia.core.update.UpdateErrorCode
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * 오프라인 AI 팩 생명주기 컨트롤러. 원격 정보 조회와 다운로드는 [AiPackDownloader]만 사용한다.
 *
 * `checkUpdate()`/`download()`는 generation 카운터와 [CancelToken]으로 백그라운드 작업을
 * 식별/취소하며, 취소되면 이전 상태로 되돌린다. [pack]은 volatile 필드로 교체된다.
 *
 * ## FD 책임 소재
 * 열린 FD는 모두 [OfflineAiPack] 핸들 안에 있다. 이 컨트롤러는 [pack]에 들고 있는 핸들을
 * 교체하거나 제거할 때(`swap`) 정확히 한 번만 닫는다. 세대가 바뀌어 버려지는 새 핸들은
 * 그 자리에서 닫는다.
 *
 * ## 호출자 계약
 * - [loadInstalled]는 생성자가 내부적으로 호출한다.
 * - [close]는 진행 중인 작업을 취소하고 [pack]을 닫는다. 디스크의 파일은 건드리지 않는다.
 *
 * @param packDir 설치된 `.wa2ai`([packFile]) 및 sidecar([infoFile]) 위치.
 */
class AiPackController(
    val packDir: File,
    private val scope: CoroutineScope,
    private val downloader: AiPackDownloader = AiPackDownloader(),
    private val io: CoroutineDispatcher = Dispatchers.IO,
    /** 원격 엔드포인트 설정. 조회할 때마다 호출된다. */
    private val endpoint: () -> AiPackEndpointConfig =
        { AiPackEndpointConfig() },
    /** 팩이 갈아끼워질 때(열림/닫힘) 새 팩(또는 null)으로 호출된다. */
    private val onPackChanged: (OfflineAiPack?) -> Unit = {},
) {

    /** 현재 열린 팩 핸들. */
    @Volatile
    var pack: OfflineAiPack? = null
        private set

    /** 화면 관찰용 설치/다운로드 상태. */
    var state: AiPackState by mutableStateOf<AiPackState>(AiPackState.NotInstalled)
        private set

    /**
     * 요청 식별자. 작업을 시작하거나 취소할 때마다 증가 — 늦게 도착한(이제는 관련 없는) 작업의
     * 결과는 새 generation이 만든 상태를 덮어쓰지 않는다.
     */
    private var generation = 0

    /** 마지막 백그라운드 작업의 핸들 — 다음 작업이 이를 기다려 순서를 보장한다. */
    private var job: Job? = null

    /** 진행 중이거나 마지막 요청의 취소 토큰. */
    private var cancel: CancelToken? = null

    init {
        // The load job is kept in job so the first checkUpdate or download joins it and cannot
        // race the restore.
        job = scope.launch { loadInstalled() }
    }

    val packFile: File get() = File(packDir, OfflineAiPack.FILE_NAME)
    private val infoFile: File get() = File(packDir, "pack-info.json")
    val partFile: File get() = downloader.partFile(packFile)

    val isInstalled: Boolean get() = pack != null
    val busy: Boolean
        get() = state is AiPackState.Checking || state is AiPackState.Downloading

    /** `.part` 파일의 현재 크기(없으면 0). */
    val partialBytes: Long get() = partFile.takeIf { it.isFile }?.length() ?: 0L

    /**
     * 설치된 팩 상태를 디스크에서 복원한다. 열 수 없는 팩 파일은 삭제되어 재다운로드를
     * 유도한다.
     */
    suspend fun loadInstalled() {
        // Capture the generation before the disk work so that a cancel or new request started
        // meanwhile makes this result stale.
        val gen = generation
        val opened = withContext(NonCancellable) { withContext(io) {
            val file = packFile
            if (!file.isFile) return@withContext null
            runCatching { OfflineAiPack.open(file) }
                .getOrElse {
                    // A pack file that fails to open is removed, so the state falls to
                    // NotInstalled and a later download fetches it again.
                    file.delete()
                    null
                }
        } }
        if (gen != generation) {
            opened?.close() // 버려지는 결과의 핸들을 닫는다.
            return
        }
        swap(opened)
        state = opened?.let {
            AiPackState.Installed(stats = it.stats, path = it.file)
        } ?: AiPackState.NotInstalled
    }

    /**
     * [next]를 [pack]에 게시하고 [onPackChanged]에 알린 뒤 이전 핸들을 닫는다(null 가능).
     */
    private fun swap(next: OfflineAiPack?) {
        val old = pack
        // Republishing the same handle must not close it while it stays in pack.
        if (old === next) return
        // Publish and notify before closing, so observers move off the old handle before it is
        // closed.
        pack = next
        onPackChanged(next)
        old?.close()
    }

    /**
     * 팩을 받아 설치한다. 이미 확인된 AiPackRemoteInfo(Available 상태의 정보 또는 설치된
     * 상태의 updateInfo)가 있으면 그대로 재사용하고, 없을 때만 fetchInfo()로 조회한다.
     */
    fun download() {
        if (busy) return
        // Taken before state turns into Downloading, which would hide the Installed or Error state
        // this fallback is built from.
        val fallback = currentInstalledFallback()
        // Reusing already fetched info skips a second remote lookup.
        val knownInfo = (state as? AiPackState.Available)?.info ?: fallback?.updateInfo
        val gen = ++generation
        val token = CancelToken().also { cancel = it }
        state = AiPackState.Downloading(
            downloadedBytes = partialBytes,
            totalBytes = knownInfo?.sizeBytes ?: -1L,
            info = knownInfo,
        )
        val prev = job
        job = scope.launch {
            try {
                // Runs after the previous job, including the initial load, so two jobs never touch
                // pack or the files at once.
                prev?.join() // 이전 작업이 끝날 때까지 기다린다.
                val info = knownInfo ?: withContext(io) { downloader.fetchInfo(endpoint(), token) }
                // A stale request stops here, before it starts writing the pack file.
                if (gen != generation) return@launch
                state = AiPackState.Downloading(
                    downloadedBytes = partialBytes,
                    totalBytes = info.sizeBytes,
                    info = info,
                )

                withContext(io) {
                    val dest = packFile
                    downloader.download(info, dest, token) { done, total ->
                        scope.launch {
                            if (gen == generation && state is AiPackState.Downloading) {
                                state = AiPackState.Downloading(done, total, info)
                            }
                        }
                    }
                    // sidecar 기록 실패는 무시한다.
                    runCatching {
                        infoFile.writeText(
                            aiJson.encodeToString(
                                InstalledPackInfo(
                                    sha256 = info.sha256,
                                    sizeBytes = dest.length(),
                                    updatedAt = info.updatedAt,
                                    tag = info.tag,
                                ),
                            ),
                        )
                    }
                }
                // Opening the freshly written file is the check that it is usable. If opening
                // throws, the error path below handles it.
                val opened = withContext(NonCancellable) { withContext(io) { OfflineAiPack.open(packFile) } }
                if (gen != generation) {
                    opened.close() // 여는 사이에 취소되거나 다른 작업으로 대체됨
                    return@launch
                }
                swap(opened)
                state = AiPackState.Installed(
                    stats = opened.stats,
                    path = opened.file,
                    checked = true,
                )
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown so that job.cancel() still ends the job
                // instead of being turned into an Error state.
                throw e
            } catch (e: Exception) {
                if (gen != generation) return@launch
                // 취소는 이전 설치 상태로 되돌리고, 그 외 오류는 Error 상태로 남긴다.
                val cancelled = e is com.syvotia.core.update.UpdateException &&
                    e.code == UpdateErrorCode.CANCELLED
                // A CANCELLED UpdateException restores the earlier Installed state, or
                // NotInstalled when nothing was open.
                state = if (cancelled) {
                    fallback ?: AiPackState.NotInstalled
                } else {
                    AiPackState.Error(
                        message = (e as? com.syvotia.core.update.UpdateException)?.message
                            ?: "${e::class.java.simpleName}: ${e.message}",
                        previousInstalled = fallback,
                        resumableBytes = partialBytes,
                    )
                }
            }
        }
    }

    /**
     * 진행 중인 작업을 취소한다. 확인/다운로드 중이었다면 열린 팩을 기준으로 Installed 또는
     * NotInstalled로 되돌리고, 그 밖의 상태는 그대로 둔다. `.part` 파일은 남는다.
     */
    fun cancel() {
        var current = state
        // Bumping the generation first makes any result still in flight ignore itself.
        generation++
        cancel?.cancel()
        job?.cancel()
        // Checking is compared by equality, while Downloading carries data and is matched by type.
        if (current is AiPackState.Downloading || current == AiPackState.Checking) {
            val open = pack
            current = open?.let { AiPackState.Installed(stats = it.stats, path = it.file) }
                ?: AiPackState.NotInstalled
        }
        state = current
    }

    /**
     * 원격 정보를 조회해 로컬과 대조한다.
     * - 팩이 열려 있으면 Installed 상태로 두고, 원격이 더 새로울 때만 updateInfo를 채운다.
     * - 팩이 없으면 Available 상태로 원격 정보를 보여 준다.
     */
    fun checkUpdate() {
        if (busy) return
        // Captured before state becomes Checking, for the same reason as in download().
        val fallback = currentInstalledFallback()
        val gen = ++generation
        val token = CancelToken().also { cancel = it }
        state = AiPackState.Checking
        val prev = job
        job = scope.launch {
            try {
                prev?.join()
                // A restore superseded by this request is repeated here, so an installed pack is
                // not reported as merely available.
                if (pack == null) {
                    loadInstalled()
                    if (gen != generation) return@launch
                    state = AiPackState.Checking
                }
                val (info, local) = withContext(io) {
                    val remote = downloader.fetchInfo(endpoint(), token)
                    val localInfo = runCatching {
                        aiJson.decodeFromString<InstalledPackInfo>(infoFile.readText())
                    }.getOrNull()
                    remote to localInfo
                }
                if (gen != generation) return@launch
                state = pack?.let {
                    AiPackState.Installed(
                        stats = it.stats,
                        path = it.file,
                        updateInfo = info.takeIf { remote -> isNewer(remote, local, it.file.length()) },
                        checked = true,
                    )
                } ?: AiPackState.Available(info)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != generation) return@launch
                val cancelled = e is com.syvotia.core.update.UpdateException &&
                    e.code == UpdateErrorCode.CANCELLED
                state = if (cancelled) {
                    fallback ?: AiPackState.NotInstalled
                } else {
                    AiPackState.Error(
                        message = (e as? com.syvotia.core.update.UpdateException)?.message
                            ?: "${e::class.java.simpleName}: ${e.message}",
                        previousInstalled = fallback,
                        resumableBytes = partialBytes,
                    )
                }
            }
        }
    }

    /**
     * 진행 중인 작업을 취소하고 팩을 닫은 뒤, 팩 파일과 `.part` 파일, sidecar를 모두 지운다.
     */
    fun delete() {
        generation++
        cancel?.cancel()
        job?.cancel()
        // The pack is closed before the files are deleted on the io dispatcher.
        swap(null)
        state = AiPackState.NotInstalled
        job = scope.launch {
            withContext(io) {
                packFile.delete()
                partFile.delete()
                infoFile.delete()
            }
        }
    }

    /** 진행 중인 작업을 취소하고 열린 팩을 닫는다. */
    fun close() {
        generation++
        cancel?.cancel()
        job?.cancel()
        swap(null)
    }

    /**
     * 작업이 실패하거나 취소될 때 되돌릴 Installed 상태: 현재 Installed 상태, Error가 들고 있는
     * 이전 설치 정보, 또는 열린 팩을 기준으로 만든 상태. 팩이 없으면 null.
     */
    private fun currentInstalledFallback(): AiPackState.Installed? = when (val s = state) {
        is AiPackState.Installed -> s
        is AiPackState.Error -> s.previousInstalled
        else -> pack?.let {
            AiPackState.Installed(stats = it.stats, path = it.file)
        }
    }

    companion object {
        /**
         * 원격 팩이 로컬보다 새로운지 판단한다. fallback으로 얻은 정보는 새롭지 않다고 본다.
         * sha256이 양쪽에 있으면 그것만 비교하고, 아니면 크기 차이, 그다음 updatedAt을 비교한다.
         */
        internal fun isNewer(
            remote: AiPackRemoteInfo,
            local: InstalledPackInfo?,
            localSize: Long,
        ): Boolean {
            // Info from a fallback source never offers an update.
            if (remote.fromFallback) return false
            val remoteSha = remote.sha256
            if (remoteSha != null && local?.sha256 != null) {
                // Hex case is ignored, so "ab12" and "AB12" count as the same pack.
                return !remoteSha.equals(local.sha256, ignoreCase = true)
            }
            // A size of 0 or less on either side counts as unknown and is skipped. For example,
            // remote 1000 against local 900 reports an update.
            if (remote.sizeBytes > 0 && localSize > 0 && remote.sizeBytes != localSize) {
                return true
            }
            if (remote.updatedAt != null && local?.updatedAt != null) {
                return remote.updatedAt != local.updatedAt
            }
            // Without a sha256 pair, a size difference or an updatedAt pair, the remote is not
            // treated as newer.
            return false
        }

        /** 바이트 수를 소수 한 자리의 MB 문자열("X.X")로 바꾼다. */
        fun mb(bytes: Long): String =
            "%.1f".format(Locale.ROOT, bytes / (1024.0 * 1024.0))
    }
}
