/*
 * Tracks how many requests a connection pool handles per second and, optionally, a smoothed
 * average response time. Each finished request is passed to addRequestTimeSample, which counts it
 * and, once the measurement period has passed, turns the count into a per-second rate and updates
 * the current, average, max and min figures. The getters and reset lock the same monitor as the
 * update, so callers never see half-written long values.
 */
package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.resources.SmConnectionMessages;

import java.util.ResourceBundle;

/**
 * Helper class for TCP connection pool tracking.
 *
 */
class SmRequestCounter
{
    // Constants.
    private static final String MESSAGES_CLASSNAME = SmConnectionMessages.getName();
    private static ResourceBundle c_bundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);

    //
    // All cumulative throughput tracking will occur automatically for a minimum
    // of 10 seconds before throughput measurements are tabulated.
    //
    private float     m_averageResponseTime = 0;
    private long      m_currentThroughput = 0;
    private long      m_averageThroughput = 0;
    private long      m_maxThroughput = 0;
    private long      m_minThroughput = 0;
    private long      m_processedRequestCount = 0;
    private long      m_processedRequestCountStart = 0;
    /**
     * Period in seconds; both constructors replace the 20 with period/1000.
     */
    private long      m_throughputMeasurementPeriod = 20;
    private boolean   m_trackResponseTime = false;
    /**
     * Weight kept by the old average on each response-time sample; 0.99 gives a new sample 1%
     * weight.
     */
    private float     m_delta = (float)0.99;

    /**
     * Period is given in milliseconds and stored as whole seconds, e.g. 30500 becomes 30.
     */
    SmRequestCounter( long period) throws SmAgentApiConnectionException
    {
        if( m_throughputMeasurementPeriod <= 0 )
            throw new SmAgentApiConnectionException( c_bundle.getString("M_INVALID_REQUEST_COUNTER"));

        // convert milliseconds to seconds
        m_throughputMeasurementPeriod = period/1000;
    }

    /**
     * Like the one-argument constructor, and also turns on response-time averaging.
     */
    SmRequestCounter( long period, boolean trackResponseTime) throws SmAgentApiConnectionException
    {
        if( m_throughputMeasurementPeriod <= 0 )
            throw new SmAgentApiConnectionException( c_bundle.getString("M_INVALID_REQUEST_COUNTER"));

        // convert milliseconds to seconds
        m_throughputMeasurementPeriod = period/1000;

        m_trackResponseTime = trackResponseTime;
    }

    //-------- synchronized read access ---------
    // For the long primitive type, the Java Memory Model requires the use of
    // a synchronized read and write access
    //--------------------------------------------

    synchronized float getAverageResponseTime()
    {
        return m_averageResponseTime;
    }

    synchronized long getCurrentThroughput()
    {
        return m_currentThroughput;
    }

    synchronized long getAverageThroughput()
    {
        return m_averageThroughput;
    }

    synchronized long getMaxThroughput()
    {
        return m_maxThroughput;
    }

    synchronized long getMinThroughput()
    {
        return m_minThroughput;
    }

    /**
     * The smoothing weight and response-time average are only restored when tracking is on,
     * matching where they are changed.
     */
    synchronized void reset()
    {
        m_currentThroughput = 0;
        m_averageThroughput = 0;
        m_maxThroughput = 0;
        m_minThroughput = 0;

        m_processedRequestCount = 0;
        m_processedRequestCountStart = 0;

        if( m_trackResponseTime == true )
        {
            m_delta = (float)0.99;
            m_averageResponseTime = 0;
        }
    }

    synchronized void addRequestTimeSample( long now, long responseTime)
    {
        // Seconds since the window began; while the start is still 0 this is just now/1000.
        long currentRequestTimeDelta = (now - m_processedRequestCountStart)/1000;

        //first time through, initialize the measurement start
        if( m_processedRequestCountStart == 0)
        {
            if( currentRequestTimeDelta > 10)
            {
                // The start is moved back by responseTime so this request's own duration falls
                // inside the first window.
                m_processedRequestCountStart = (now - responseTime);
                m_processedRequestCount = 0;
            }
        }
        //seconds
        else if( currentRequestTimeDelta > m_throughputMeasurementPeriod)
        {
            // Integer division, e.g. 450 requests over 21 seconds gives 21 per second.
            long currentThroughput = m_processedRequestCount / currentRequestTimeDelta;

            m_currentThroughput = currentThroughput;
            // Mean of the old average and this window, so older windows lose half their weight
            // each period; an average of 0 means this is the first window.
            m_averageThroughput = (m_averageThroughput > 0) ? ((m_averageThroughput + currentThroughput) / 2) : currentThroughput;
            m_maxThroughput = (m_currentThroughput > m_maxThroughput) ? m_currentThroughput : m_maxThroughput;
            // A min of 0 counts as unset, so a window that measured 0 is replaced by the next
            // window's value.
            m_minThroughput = (m_minThroughput == 0)
                              ? m_currentThroughput
                              : ((m_currentThroughput < m_minThroughput) ? m_currentThroughput : m_minThroughput);

            m_processedRequestCountStart = now;
            m_processedRequestCount = 0;

            if( m_trackResponseTime == true )
            {
                // threshold is half of the current throughput or 100, whichever is greater
                long threshold = Math.max(100L,(m_currentThroughput/2l));
                // E.g. a throughput of 1000 gives a threshold of 500 and a weight of 0.998; below
                // 200 the threshold stays 100 and the weight 0.99.
                m_delta = (float)(threshold - 1)/threshold ;
            }
        }

        // Counted after any window rollover, so this request belongs to the new window.
        m_processedRequestCount++;

        if (m_trackResponseTime)
        {
            // Exponential moving average of response times.
            m_averageResponseTime = (m_delta *  m_averageResponseTime) + (1 - m_delta) * responseTime;
        }
    }
}
