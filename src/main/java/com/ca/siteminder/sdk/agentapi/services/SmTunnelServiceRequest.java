package com.ca.siteminder.sdk.agentapi.services;

/**
 * Specifies the library and function to which input data will be passed.
 */
public class SmTunnelServiceRequest
{
    private String m_library = null;
    private String m_function = null;
    private String m_parameter = null;
    private byte[] m_data = null;

    /**
     * Constructs <code>SmTunnelServiceRequest</code> instance.
     *
     * @param library Name of the library containing the PolicyManager tunneling service definition.
     * This maps to the RSA_ATTR_LIBRARY attribute.
     * @param function Name of the function to run.
     * This maps to the RSA_ATTR_FUNCTION attribute.
     * @param parameter Optional function parameter; may be null.
     * This maps to RSA_ATTR_FUNCTION_PARAMETER attribute.
     * @param data Input data to be sent to the server for the specified function.
     * This maps to RSA_ATTR_DATA attribute.
     */
    public SmTunnelServiceRequest(String library, String function, String parameter, byte[] data)
    {
        // The values are stored as given, with no checks. Null library, function or data is only
        // rejected later, when tunnel is called. The data array is kept by reference, so later
        // changes to it alter what gets sent.
        m_library = library;
        m_function = function;
        m_parameter = parameter;
        m_data = data;
    }

    /**
     * Returns name of the library containing the PolicyManager tunneling service definition.
     *
     * @return Library name.
     */
    public String getLibrary()
    {
        return m_library;
    }

    /**
     * Returns name of the function to run.
     *
     * @return Function name.
     */
    public String getFunction()
    {
        return m_function;
    }

    /**
     * Returns function parameter.
     *
     * @return Function parameter.
     */
    public String getParameter()
    {
        // Parameter may be null; tunnel then omits attribute 163.
        return m_parameter;
    }

    /**
     * Returns input data to be sent to the server.
     *
     * @return Input data.
     */
    public byte[] getData()
    {
        return m_data;
    }
}
