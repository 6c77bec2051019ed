/*
 * Runs parameterized inserts and deletes in batches, either on the calling thread or spread over a
 * shared four-thread pool, and offers two small helpers for building SQL text. Each batch method
 * first sizes its batches with getBatchCount and splits the input with ListUtil.averageAssign,
 * then runs each non-empty sublist with DB.executeBatch or DB.execute. The asynchronous variants
 * give each batch task its own TX.requiresNew handle and count a CountDownLatch down in a finally
 * block, while the caller awaits that latch. The ThrowE variants then read every Future, so a
 * failed batch surfaces in the caller as KDBizException. checkSearchText and wrapInParam do not
 * touch the batching code.
 */
package kd.bos.permission.cache.util;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * sql执行工具
 *
 */
public class SqlUtil {
    private static Log log = LogFactory.getLog(SqlUtil.class);

    /**
     * Shared by every asynchronous method. With four threads, a call that produces more than four
     * batches queues the rest, and concurrent callers compete for the same threads.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_SqlUtil_Pool", 4);

    /**
     * 获取总batch次数
     *
     * @param batchNum
     * @param size
     * @return
     */
    public static int getBatchCount(Integer batchNum, int size) {
        // A null or zero batch size and an empty input all throw. Callers that want an empty list
        // to be a no-op must return before calling this, as the guarded methods below do.
        if (null == batchNum || 0 == batchNum || 0 == size) {
            throw new KDBizException("batchNum or size error.");
        }
        int mod = size % batchNum;
        int divid = size / batchNum;
        // Ceiling division: size 1050 with batchNum 500 gives divid 2 and mod 50, so 3 batches,
        // while size 1000 gives exactly 2.
        int batchCount = 0 == mod ? divid : divid + 1;
        return batchCount;
    }

    /**
     * 分批 & 同步事务插入
     *
     * @param paramList
     * @param sql
     * @param batchNum
     * @param dbRoute
     * @param throwE
     */
    public static void syncInsert(List<Object[]> paramList, String sql, Integer batchNum, DBRoute dbRoute, boolean throwE) {
        if (CollectionUtils.isEmpty(paramList) || StringUtils.isEmpty(sql)) {
            return;
        }
        //分批
        batchNum = null == batchNum ? PermHelperConst.SQL_INSERT_BATCH_NUM : batchNum;
        int size = paramList.size();
        final int batchCount = getBatchCount(batchNum, size);
        // Only the number of sublists is fixed here; how rows are spread among them is left to
        // ListUtil.averageAssign, and empty sublists are skipped below.
        final List<List<Object[]>> listAvg = ListUtil.averageAssign(paramList, batchCount);

        //同步事务执行插入
        try (
                TXHandle handle = TX.required()
        ) {
            try {
                // Every batch runs inside the single handle opened above, so all of them share one
                // transaction scope, and the first failing batch stops the loop before the
                // remaining ones run.
                for (int i = 0; i < listAvg.size(); i++) {
                    List<Object[]> paramsList = listAvg.get(i);
                    if (null == paramsList || 0 == paramsList.size()) {
                        continue;
                    }
                    DB.executeBatch(dbRoute, sql, paramsList);
                }
            } catch (Exception ex) {
                log.error("SqlUtil.syncInsert tx error.", ex);
                handle.markRollback();
                // With throwE false the error is only logged after markRollback, and the method
                // returns normally to its caller.
                if (throwE) {
                    throw new KDBizException(ex.getMessage());
                }
            }
        }
    }

    /**
     * 分批 & 异步插入（允许失败）
     *
     * @param paramList
     * @param sql
     * @param batchNum
     * @param dbRoute
     */
    public static void asyncInsert(List<Object[]> paramList, String sql, Integer batchNum, DBRoute dbRoute) {
        // Unlike syncInsert there is no empty-input guard here. A null list throws on size() and
        // an empty one throws in getBatchCount, and both are caught at the bottom and only logged.
        try {
            //分批
            batchNum = null == batchNum ? PermHelperConst.SQL_INSERT_BATCH_NUM : batchNum;
            int size = paramList.size();
            final int batchCount = getBatchCount(batchNum, size);
            // Sized to batchCount, and each submitted task counts it down exactly once, so await
            // returns only after every task has finished.
            CountDownLatch countDownLatch = new CountDownLatch(batchCount);
            final List<List<Object[]>> listAvg = ListUtil.averageAssign(paramList, batchCount);

            //线程池异步执行插入
            for (int i = 0; i < listAvg.size(); i++) {
                final int index = i;
                // Each task opens its own TX.requiresNew handle, so markRollback after a failed
                // batch applies only to that batch's handle. A failure is logged and never reaches
                // the caller.
                pool.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try (
                                TXHandle handle = TX.requiresNew()
                        ) {
                            try {
                                List<Object[]> paramsList = listAvg.get(index);
                                if (null == paramsList || 0 == paramsList.size()) {
                                    return null;
                                }
                                DB.executeBatch(dbRoute, sql, paramsList);
                            } catch (Exception ex) {
                                log.error("SqlUtil.asyncInsert tx error.", ex);
                                handle.markRollback();
                            } finally {
                                if (null != countDownLatch) {
                                    // Counted down in finally so that the early return for an
                                    // empty sublist and a failed batch still release the waiting
                                    // caller; otherwise await would block for good.
                                    countDownLatch.countDown();
                                }
                            }
                        }
                        return null;
                    }
                });
            }
            //等待全部任务完成
            countDownLatch.await();
        } catch (Exception ex) {
            // Covers interruption of await as well as setup errors. Nothing propagates, which
            // matches this method being the variant where failure is allowed.
            log.error("SqlUtil.asyncInsert error.", ex);
        }
    }

    /**
     * 分批 & 异步事务插入
     *
     * @param paramList
     * @param sql
     * @param batchNum
     * @param dbRoute
     */
    public static void asyncInsertThrowE(List<Object[]> paramList, String sql, Integer batchNum, DBRoute dbRoute) {
        if (CollectionUtils.isEmpty(paramList) || StringUtils.isEmpty(sql)) {
            return;
        }
        try {
            //分批
            batchNum = null == batchNum ? PermHelperConst.SQL_INSERT_BATCH_NUM : batchNum;
            int totalSize = paramList.size();
            final int batchCount = getBatchCount(batchNum, totalSize);
            CountDownLatch countDownLatch = new CountDownLatch(batchCount);
            // Futures are kept in submit order so that each task's outcome can be read after the
            // latch opens.
            final List<Future> futureList = new LinkedList<>();
            final List<List<Object[]>> listAvg = ListUtil.averageAssign(paramList, batchCount);

            //线程池提交插入任务
            int size = listAvg.size();
            for (int i = 0; i < size; i++) {
                final int index = i;
                Future future = pool.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        try (
                                TXHandle handle = TX.requiresNew()
                        ) {
                            try {
                                List<Object[]> paramsList = listAvg.get(index);
                                if (null == paramsList || 0 == paramsList.size()) {
                                    return 1;
                                }
                                DB.executeBatch(dbRoute, sql, paramsList);
                            } catch (Exception ex) {
                                log.error("SqlUtil.asyncInsertThrowE tx error.", ex);
                                //必须标记回滚
                                handle.markRollback();
                                // Rethrowing makes the task's Future complete exceptionally, so
                                // future.get in the calling thread sees the failure wrapped in an
                                // ExecutionException.
                                throw new Exception(ex.getMessage());
                            } finally {
                                if (null != countDownLatch) {
                                    countDownLatch.countDown();
                                }
                            }
                        }
                        return 1;
                    }
                });
                futureList.add(future);
            }
            //循环取出任务结果
            countDownLatch.await();
            // get rethrows for the first failed batch in submit order and ends the loop. Later
            // failures are only logged by their own tasks.
            for (Future future : futureList) {
                //抛出e
                future.get();
            }
        } catch (Exception ex) {
            //子线程抛出e，本线程抛出e
            log.error("SqlUtil.asyncInsertThrowE error.", ex);
            // Only the message is carried into the KDBizException, so the full stack trace exists
            // only in the log line above.
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 分批 & 同步删除
     *
     * @param idList
     * @param sql          不含where语句
     * @param whereIdColumn
     * @param dbRoute
     */
    public static void syncDel(List<String> idList, String sql, String whereIdColumn, Integer inNum, DBRoute dbRoute) {
        if (CollectionUtils.isEmpty(idList) || StringUtils.isEmpty(sql) || StringUtils.isEmpty(whereIdColumn)) {
            return;
        }
        //分批
        inNum = null == inNum ? PermHelperConst.SQL_IN_QUERY_NUM : inNum;
        int totalSize = idList.size();
        int batchCount = getBatchCount(inNum, totalSize);
        List<List<String>> listAvg = ListUtil.averageAssign(idList, batchCount);
        //同步执行
        try {
            for (int i = 0; i < listAvg.size(); i++) {
                List<String> paraList = listAvg.get(i);
                if (null == paraList || 0 == paraList.size()) {
                    continue;
                }
                // One '?' per id, so three ids give "in(?,?,?)". The values are bound from
                // paraList.toArray() in the same order.
                final String placeholders = String.join(",", Collections.nCopies(paraList.size(), "?"));
                StringBuilder sb = new StringBuilder(sql);
                // A WHERE clause is appended here, so sql must not already contain one.
                sb.append(" where ").append(whereIdColumn).append(" in(").append(placeholders).append(")");
                // No transaction handle is opened in this method. Each batch is a separate
                // DB.execute, and a failing batch stops the loop after the earlier batches have
                // already run.
                DB.execute(dbRoute, sb.toString(), paraList.toArray());
            }
        } catch (Exception ex) {
            log.error("SqlUtil.syncDel error.", ex);
            throw new KDBizException(new ErrorCode("0", ex.getMessage()));
        }
    }


    /**
     * 分批 & 同步删除
     *
     * @param idList
     * @param sql          不含where语句
     * @param whereIdColumn
     * @param dbRoute
     */
    public static void syncDelLong(List<Long> idList, String sql, String whereIdColumn, Integer inNum, DBRoute dbRoute) {
        if (CollectionUtils.isEmpty(idList) || StringUtils.isEmpty(sql) || StringUtils.isEmpty(whereIdColumn)) {
            return;
        }
        //分批
        inNum = null == inNum ? PermHelperConst.SQL_IN_QUERY_NUM : inNum;
        int size = idList.size();
        int batchCount = getBatchCount(inNum, size);
        List<List<Long>> listAvg = ListUtil.averageAssign(idList, batchCount);
        //同步执行
        try {
            for (int i = 0; i < listAvg.size(); i++) {
                List<Long> paraList = listAvg.get(i);
                if (null == paraList || 0 == paraList.size()) {
                    continue;
                }
                // The ids are written into the SQL text as decimal numbers instead of being bound,
                // so [1, 22] gives "in(1,22)". Because they come from Long values, only digits and
                // minus signs can appear.
                List<String> idsList = paraList.stream().map(String::valueOf).collect(Collectors.toList());
                final String idsStr = String.join(",", idsList);
                StringBuilder sb = new StringBuilder(sql);
                sb.append(" where ").append(whereIdColumn).append(" in(").append(idsStr).append(")");
                DB.execute(dbRoute, sb.toString());
            }
        } catch (Exception ex) {
            log.error("SqlUtil.syncDel error. ", ex);
            throw new KDBizException(new ErrorCode("0", ex.getMessage()));
        }
    }

    /**
     * 分批 & 异步删除
     *
     * @param idList
     * @param sql          不含where语句
     * @param whereIdColumn
     * @param dbRoute
     */
    public static void asyncDelThrowE(List<String> idList, String sql, String whereIdColumn, Integer inNum, DBRoute dbRoute) {
        if (CollectionUtils.isEmpty(idList) || StringUtils.isEmpty(sql) || StringUtils.isEmpty(whereIdColumn)) {
            return;
        }
        try {
            //分批
            inNum = null == inNum ? PermHelperConst.SQL_IN_QUERY_NUM : inNum;
            int size = idList.size();
            final int batchCount = getBatchCount(inNum, size);
            CountDownLatch countDownLatch = new CountDownLatch(batchCount);
            final List<Future> futureList = new LinkedList<>();
            final List<List<String>> listAvg = ListUtil.averageAssign(idList, batchCount);

            //线程池提交执行删除任务
            for (int i = 0; i < listAvg.size(); i++) {
                final int index = i;
                // Same task pattern as asyncInsertThrowE. Each task builds its own placeholder
                // clause for its sublist and runs under its own TX.requiresNew handle.
                Future future = pool.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        try (
                                TXHandle handle = TX.requiresNew()
                        ) {
                            try {
                                List<String> paraList = listAvg.get(index);
                                if (null == paraList || 0 == paraList.size()) {
                                    return 1;
                                }
                                final String placeholders = String.join(",", Collections.nCopies(paraList.size(), "?"));
                                StringBuilder sb = new StringBuilder(sql);
                                sb.append(" where ").append(whereIdColumn).append(" in(").append(placeholders).append(")");
                                DB.execute(dbRoute, sb.toString(), paraList.toArray());
                            } catch (Exception ex) {
                                log.error("SqlUtil.asyncDelThrowE tx error.", ex);
                                //必须标记回滚
                                handle.markRollback();
                                throw new Exception(ex.getMessage());
                            } finally {
                                if (null != countDownLatch) {
                                    countDownLatch.countDown();
                                }
                            }
                        }
                        return 1;
                    }
                });
                futureList.add(future);
            }
            //循环取出任务结果
            countDownLatch.await();
            // The first failed task's ExecutionException is thrown here and becomes a
            // KDBizException below.
            for (Future future : futureList) {
                //抛出e
                future.get();
            }
        } catch (Exception ex) {
            //子线程抛出e，本线程抛出e
            log.error("SqlUtil.asyncDelThrowE error.", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 防SQL注入
     *
     * @param searchText
     * @return
     */
    public static boolean checkSearchText(String searchText) {
        if (StringUtils.isEmpty(searchText)) {
            return true;
        }
        // With matches() the whole text is tested. It is rejected when it consists only of '/' and
        // '_' characters, such as "__", or contains '%' or a single quote anywhere, such as "a%b".
        // DOTALL lets '.' cross line breaks, so a quote placed after a newline is still caught.
        // "a_b" passes.
        String regex = "^[/_]*$|.*[%'].*";
        Pattern compiledPattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = compiledPattern.matcher(searchText);
        return !matcher.matches();
    }

    /**
     * 生成 in 条件的 ? 占位符，并把参数加入 paramList
     *
     * @param inParamSet
     * @param paramList
     * @return
     */
    public static String wrapInParam(Set<?> inParamSet, List<Object> paramList) {
        // Values are appended in the set's iteration order, which is the same order the
        // placeholders are consumed in. The caller's paramList therefore has to already hold every
        // parameter that comes before this IN clause.
        for (Object one : inParamSet) {
            paramList.add(one);
        }
        // The count matches the set size, so a three-element set gives "?,?,?". An empty set gives
        // "" and adds nothing to paramList.
        return String.join(",", Collections.nCopies(inParamSet.size(), "?"));
    }
}
