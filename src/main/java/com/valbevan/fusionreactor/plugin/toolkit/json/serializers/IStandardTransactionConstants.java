package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

/**
 * {@link IStandardTransactionConstants} Constants related to Transactions
 */
public interface IStandardTransactionConstants {

    /**
     * the flavour of the transaction
     */
    String FLAVOR = "flv";
    /**
     * the sub flavour of the transaction
     */
    String SUBFLAVOR = "sflv";
    /**
     * details of any uncaught throwables that occurred on the thread
     */
    String THROWABLES =  "thro";
    /**
     * the full id for the transaction to identify it
     */
    String FULL_ID = "id";
    /**
     * the abbreviated id of the transaction (still contains the thread id)
     */
    String SHORT_ID = "ids";
    /**
     * ID of transaction within flavour
     */
    String PER_TXN_FLAVOR_ID = "fid";
    /**
     * thread id
     */
    String THREAD_ID = "tid";
    /**
     * name of the thread running the transaction
     */
    String THREAD_NAME = "n";
    /**
     * description of the transaction
     */
    String DESCRIPTION = "dsc";
    /**
     * Short output keys written by DefaultTransactionSerializer. The value, not the constant name,
     * is what appears in the serialized map. THREAD_ALLOCATED_BYTES is left out when the thread
     * snapshot is absent or its count is negative.
     */
    String THREAD_ALLOCATED_BYTES = "tab";
    String DURATION = "dur";
    String START_TS = "start";
    String END_TS =  "stop";
    /**
     * GLOBAL_HEAP_START and GLOBAL_HEAP_STOP hold maps built from the heap snapshots. Each is left
     * out when its snapshot is null.
     */
    String GLOBAL_HEAP_START =  "ghs";
    String GLOBAL_HEAP_STOP =  "ghe";
    /**
     * MASTER_TXN_ID and PARENT_TXN_ID hold the full id of the related transaction, or null when
     * there is none. The key is written either way.
     */
    String MASTER_TXN_ID = "mstr";
    String PARENT_TXN_ID =  "par";
    String APP_NAME =  "appn";
    String APP_NAME_SOURCE =  "apps";
    String TXN_NAME =  "tann";
    String TXN_NAME_SOURCE =  "tans";
    /**
     * REJECTED, STOPPED, SOFTKILLED and METRICS_INHIBITED carry the strings "true" or "false". At
     * most one of the first three is "true", set from the REJECTED, KILLED or SOFT_KILLED status
     * respectively.
     */
    String REJECTED =  "rej";
    String STOPPED =  "stpd";
    String SOFTKILLED =  "sk";
    String METRICS_INHIBITED =  "cpx";
    String COMPRESSED =  "cmp";
    String CONTENT_TYPE =  "ct";
    String CONTEXT_PATH =  "cp";
    String PROTOCOL =  "prcl";
    String SESSION_ID =  "rsid";
    String SECURE =  "sec";
    /**
     * REQUEST_HEADERS and RESPONSE_HEADERS are present only when at least one configured header
     * had a non-empty value.
     */
    String REQUEST_HEADERS =  "req_h";
    String RESPONSE_HEADERS =  "resp_h";
    String BUFFER_SIZE =  "bs";
    String ENCODING =  "ce";
    String COMMITTED =  "cmmt";
    String EXPLANATION =  "expln";
    /**
     * SHALLOW_SIZE and DEEP_SIZE are present only when the matching ISerializerOptions key is in
     * the options map.
     */
    String SHALLOW_SIZE =  "ss";
    String DEEP_SIZE =  "sd";
    String PROPS =  "props";
    String SUBTRANSACTIONS =  "subs";
    /**
     * Serves both as the internal property name read from the transaction and as the output key,
     * so the two cannot be changed apart.
     */
    String SUBTRANSACTIONS_TRUNCATED =  "stt";
    String DB_TIME =  "db";
    String ROW_COUNT =  "rc";
    String DATA_SOURCE =  "src";
    String TOTAL_TIME =  "total";
    /**
     * Same text as the "pid" payload key read from the profile sampler context and as
     * T_PROFILE_ID. EVENT_SNAPSHOT_ID likewise equals its payload key.
     */
    String PROFILE_ID =  "pid";
    String EVENT_SNAPSHOT_ID =  "event_snapshot_id";
    /**
     * Holds a Long. It is either the stored culled count or, for a master transaction, the
     * jdbc.exec.time aggregate count minus its JDBCRequest children. It is distinct from
     * ISerializerOptions.CULL_COUNT, whose value is "OPT_OUTPUT_CULL_COUNT".
     */
    String CULL_COUNT = "cc";
    /** key to the frsummary2 aggregates relevant to the transaction's flavour. */
    String FLV_STATS = "flv_stats";
    /**
     * Written only for sampled transactions whose trace or span id is non-null.
     */
    String TRACE_ID = "trace_id";
    String SPAN_ID =  "span_id";
    /**
     * Holds the ITT_SELECTION_REASON property, and only when that property is set.
     */
    String REASON = "reason";

    /**
     * interface describing the short names used for structs within resp to reduce size
     */
    interface ISTRShortNames {
        /**
         * language key
         */
        String RESP_LANGUAGE =  "lang";
        /**
         * thread key
         */
        String RESP_THREADS =  "thread";

        /* === THREAD SNAPSHOT === */
        /**
         * time
         */
        String T_TIME =  "time";
        /**
         * lock owner id
         */
        String T_LOCK_OWNER_ID =  "loid";
        /**
         * lock owner type
         */
        String T_LOCK_OWNER_TYPE =  "lot";
        /**
         * lock owner thread name
         */
        String T_LOCK_OWNER_THREAD_NAME =  "lotn";
        /**
         * hash of the lock
         */
        String T_LOCK_HASH =  "loth";
        /**
         * thread state
         */
        String T_THREAD_STATE =  "ts";
        /**
         *  id of thread
         */
        String T_THREAD_ID =  "tid";
        /**
         * daemon flag
         */
        String T_DAEMON =  "d";
        /**
         * name of thread
         */
        String T_THREAD_NAME =  "n";
        /**
         * hash code
         */
        String T_HASHCODE =  "h";
        /**
         * priority of thread
         */
        String T_PRIORITY =  "p";
        /**
         * thread group
         */
        String T_GROUP =  "gp";
        /**
         * deadlock flag
         */
        String T_DEADLOCK =  "dl";
        /**
         * native flag on thread
         */
        String T_NATIVE =  "na";
        /**
         * alive flag on thread
         */
        String T_ALIVE =  "a";
        /**
         * blocked time
         */
        String T_BLOCKED_TIME =  "bt";
        /**
         * blocked count
         */
        String T_BLOCKED_COUNT =  "bc";
        /**
         * waited time
         */
        String T_WAITED_TIME =  "wt";
        /**
         * waited count
         */
        String T_WAITED_COUNT =  "wc";
        /**
         * cpu time
         */
        String T_CPU_TIME = "cput";
        /**
         * user time
         */
        String T_USER_TIME = "usrt";
        /**
         * allocated bytes
         */
        String T_ALLOC_BYTES = "allocb";

        /**
         * profile id
         */
        String T_PROFILE_ID = "pid";

        /* === STACK SNAPSHOT === */
        /**
         * list of stack frames
         */
        String S_FRAMES_LIST_KEY =  "s";
        /**
         * stack frame class name
         */
        String S_CLASS_NAME =  "cn";
        /**
         * is native frame
         */
        String S_NATIVE_METHOD =  "n";
        /**
         * frame method
         */
        String S_METHOD_NAME =  "mn";
        /**
         * frame source file
         */
        String S_SOURCE_FILE =  "sf";
        /**
         * frame line
         */
        String S_SOURCE_LINE =  "ln";

        /* ==  LOCKS IN THREAD == */
        /**
         * list of locks for thread
         */
        String L_LOCKS_LIST_KEY =  "l";
        /**
         * type of lock
         */
        String L_LOCK_TYPE =  "lt";
        /**
         * stack frame
         */
        String L_STACK_FRAME =  "sf";
        /**
         * lock class
         */
        String L_LOCK_CLASS_NAME =  "lcn";
        /**
         * lock hash
         */
        String L_LOCK_HASH =  "lh";

        /* ==  TRANSACTIONS IN THREAD == */
        String TR_TRANSACTION_LIST_KEY =  "txns";
        String TR_CHILD = "c";
        String TR_TRANSACTION_ID = "txnid";
    }

    /**
     * interface describing various options that may be used when requesting a transaction set
     */
    interface ISerializerOptions {
        /**
         * enables the calculation of shallow size for the transaction objects
         */
        String CALCULATE_SHALLOW_SIZE =  "OPT_CALCULATE_SHALLOW_SIZE";
        /**
         * enables the retrieval of the deep size for the serialized txn. Deep size includes sub txn's
         */
        String CALCULATE_DEEP_SIZE = "OPT_CALCULATE_DEEP_SIZE";
        /**
         * provide a list of property name prefixes to trim from the properties list. The String is a comma separated list of prefixes.
         * Leave empty to disable the trimming of properties.
         */
        String TRIM_PROPERTIES =  "OPT_TRIM";
        /**
         * enables the obfuscation of the returned data. If this is true, the supplied data will have any sensitive data removed
         */
        String OBFUSCATE =  "OPT_OBFUSCATE";
        /**
         * enables the calculation of the number of subspans being transported with the txn
         */
        String ADVISE_CULL_COUNT = "OPT_OUTPUT_ADVISE_CULL_COUNT";
        /**
         * provide the calculated count of prunable subtransactions if the collector is currently applying profiling
         * to avoid bombarding the receiver with a lot of data. The object will be an Integer containing the number of
         * sub transactions which have been pruned
         */
        String CULL_COUNT = "OPT_OUTPUT_CULL_COUNT";

        /**
         * set the transactions which are managed by this request.
         */
        String CULL_MASTERS = "OPT_CULL_MASTERS";
        /**
         * set a custom visitor for the transaction serialization. Will override default and any other options set but still respect {@link
         * ISerializerOptions#OBFUSCATE}
         */
        String CUSTOM_VISITOR = "OPT_CUSTOM_VISITOR";
    }

    /**
     * interface describing properties that are added to the transactions while their lifecycle is managed by dp
     */
    interface ITransactionProperties {
        /**
         * Given a managed transaction, this property may contain a value which describes the reason why the transaction
         * was chosen for elevated profiling by the DP plugin. Not all txns selected for elevated collection will have this
         * property
         */
        String ITT_SELECTION_REASON = "_REASON";
        /**
         * This property describes how many transactions were culled for the transaction which is provided to the API.
         * The point to notice here is it is the originally provided transaction NOT his master. the assumption here is
         * that the requestor is looking for a subset of the data and has stated they wish to receive only a single item
         * of data. if this property is present and non 0 some data has been culled
         */
        String CULLED_TRANASCTION_COUNT = "dp.culled.txncount";
        /**
         * This const defines the text used to represent a transaction which does not have a sub flavour and is needed
         * to resolve Map<LinkedList<>> keys which cannot handle NULL
         */
        String NO_SUBFLAVOR = "__NONE";
        /**
         * The number of child spans that were produced for a master transaction but were prevented from being serialized
         * by consuming plugins.
         */
        String MASTER_CULLED_SPAN_COUNT = "master.culled.spancount";

        /**
         * The number of child spans that were produced for the current transaction but were prevented from being serialized
         * by consuming plugins.
         */
        String PARENT_CULLED_SPAN_COUNT = "parent.culled.spancount";
    }

    /**
     * interface describing a number of common keys used in many requests or responses
     */
    interface IFusionRequestKeys {
        /**
         * common key name used in API's to pass along a query string. The given string is typically expected to have been normalized.
         */
        String QUERY_STRING =  "q";
    }
}
