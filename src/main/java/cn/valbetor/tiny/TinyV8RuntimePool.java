/*
 * Keeps V8 runtimes ready so getOne rarely pays the creation cost. Runtimes are stored with their
 * locker released so any thread can take one, and a three-thread executor tops up the free list.
 * getOne hands out a runtime tagged with a UUID and a MemoryManager scope, then queues a
 * replacement. giveBack frees that scope and the runtime. destroy releases free runtimes and open
 * scopes and shuts down the executor, after which supplyV8 adds no more.
 */
package cn.valbetor.tiny;

import cn.valbetor.tiny.log.TinyLog;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.utils.MemoryManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TinyV8RuntimePool {
	private final int POOLSIZE = 3;
	private final String ID = "id";
	private final String TAG = "TinyV8Runtime";
	private static final int AUTO_CREATE_RUNTIME_SIZE = 15;
	private static final int INIT_CREATE_RUNTIME_SIZE = 5;
	/**
	 * One scope per handed-out runtime, keyed by the UUID stored in that runtime's data; null
	 * until the first getOne and again after destroy.
	 */
	private HashMap<String, MemoryManager> scopeManager;
	private List<V8> unusedRuntimeList = new ArrayList<>();
	private ExecutorService executorService;

	public TinyV8RuntimePool() {
		this(INIT_CREATE_RUNTIME_SIZE);
	}

	public TinyV8RuntimePool(int len) {
		long sTS = System.currentTimeMillis();
		TinyLog.i(TAG, Thread.currentThread().getName() + " TinyV8RuntimePool...");
		// The first len runtimes are built on the calling thread and the rest up to 15 are queued
		// to the executor: the default of 5 queues 10 more, and a len of 15 or more queues none.
		for(int i=0; i<len; i++){
			V8 runtime = V8.createV8Runtime();
			runtime.getLocker().release();
			unusedRuntimeList.add(runtime);
		}
		executorService = Executors.newFixedThreadPool(POOLSIZE);
		int lessSize = AUTO_CREATE_RUNTIME_SIZE - len;
		if(lessSize>0){
			for(int i=0; i<lessSize; i++){
				supplyV8();
			}
		}
		long eTS = System.currentTimeMillis();
		float cost = (eTS - sTS)/1000f;
		TinyLog.e(TAG, "cost time:" + cost);
	}

	public synchronized V8 getOne(){
		long sTS = System.currentTimeMillis();
		TinyLog.i(TAG, Thread.currentThread().getName() + " get one...");
		V8 runtime = null;
		if(!unusedRuntimeList.isEmpty()){
			// Taken from the front of the list; when background supply has not caught up, a
			// runtime is created on this thread instead.
			runtime = unusedRuntimeList.remove(0);
		}
		if(runtime == null){
			runtime = V8.createV8Runtime();
			runtime.getLocker().release();
		}
		String id = UUID.randomUUID().toString();
		runtime.setData(ID, id);
		if(null == scopeManager) scopeManager = new HashMap<>();
		MemoryManager scope = new MemoryManager(runtime);
		scopeManager.put(id,scope);
		// One replacement is queued per handout, whether or not the free list was empty.
		supplyV8();
		long eTS = System.currentTimeMillis();
		float cost = (eTS - sTS)/1000f;
		TinyLog.e(TAG, "getOne cost time:" + cost);
		return runtime;
	}

	public synchronized void giveBack(V8 runtime){
		try {
			TinyLog.i(TAG, Thread.currentThread().getName() + " giveBack...");
			Object idObj = runtime.getData(ID);
			if (idObj instanceof String) {
				String id = (String) idObj;
				if (null != scopeManager && scopeManager.containsKey(id)) {//此处判断，否则有可能发生野指针
					MemoryManager scope = scopeManager.remove(id);
					scope.release();
				}
			}
			// The runtime is released, not put back on the free list; new ones come only from
			// supplyV8 and getOne.
			runtime.release(true);
		}catch (Exception e){
			e.printStackTrace();
			TinyLog.i(TAG,"aaaa====>  V8 giveBack  exception");
		}
	}

	private synchronized void supplyV8(){
		if(null != executorService && !executorService.isShutdown()){
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					try {
						V8 runtime = V8.createV8Runtime();
						runtime.getLocker().release();
						// Checked under the pool lock because destroy may run while this runtime
						// is being created; in that case the locker is reacquired so release can
						// run on this thread.
						synchronized (TinyV8RuntimePool.this) {
							if (null == executorService) {
								runtime.getLocker().acquire();
								runtime.release(true);
							} else {
								unusedRuntimeList.add(runtime);
							}
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
		}
	}

	synchronized void destroy(){
		for (V8 runtime : unusedRuntimeList) {
			try {
				// Free runtimes were stored with their locker released, so this thread acquires it
				// before releasing the runtime.
				runtime.getLocker().acquire();
				runtime.release(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		unusedRuntimeList.clear();
		if(null != scopeManager) {
			if(scopeManager.size()>0) {
				Collection<MemoryManager> scope = scopeManager.values();
				Iterator<MemoryManager> iterator = scope.iterator();
				while (iterator.hasNext()) {
					MemoryManager manager = iterator.next();
					manager.release();
				}
				scopeManager.clear();
			}
		}
		scopeManager = null;
		if(null != executorService) {
			if (!executorService.isShutdown()) {
				executorService.shutdown();
				executorService.shutdownNow();
				executorService = null;
			}
		}
	}
}
