/*
 * Holds the shared server address prefixes, relative endpoint paths, role label strings and a
 * country name used across the app. Most endpoint paths end in a query key followed by "=", so a
 * parameter value can be appended straight after them; the ones without a query part name only a
 * script. Values are compared or concatenated as plain text, so any spacing or case in them is
 * significant.
 */
package com.taltator.volvocimapp.utils;

public class Constants {
    /**
     * Server prefix for the general endpoints; every path below is relative and has no leading
     * slash, so it is appended directly after this trailing slash.
     */
    public static final String BASE_URL = "http://203.0.113.24:8084/webservices3/";
    /**
     * Same prefix plus "customer/", giving the folder that the customer-side paths such as
     * CUSTOMEROPENTICKET sit in when joined to this value.
     */
    public static final String BASE_URL_CUST = "http://203.0.113.24:8084/webservices3/customer/";
    public static final String LOGIN = "login.php";
    public static final String STATELIST = "stateList.php?stateListParams=";
    public static final String COUNTRY = "India";
    public static final String DISTRICTLIST = "districtList.php?districtListParams=";
    public static final String DEALERLIST = "branchSelection.php?branchSelParams=";

    public static final String BRANCHLIST = "branchList.php?branchListParams=";
    public static final String OPENTICKETS = "openTicketList.php?ticketParams=";
    public static final String CLOSEDTICKETS = "closeTicketList.php?ticketParams=";
    public static final String REOPENTICKETS = "reopenTicketList.php?reopenParams=";

    public static final String CLOSEDTICKETVOLVO = "closedByDealerList.php?volvoParams=";
    public static final String HAPPYCALLINGLIST = "happyCallingList.php?ticketParams=";
    public static final String TICKETDETAILS = "ticketDetails.php?ticketParams=";
    public static final String TECHNICIANLIST = "technicianLists.php?technicianParams=";
    public static final String SUPPORTTECHNICIANLIST = "supportTechnicianList.php?technicianParams=";
    public static final String TECHBRANCHLIST = "technicianBranchlist.php?technicianParams=";
    /**
     * These update paths carry no query key, unlike the list paths above, so their data has to be
     * sent some other way than by appending to the string.
     */
    public static final String UPDATETICKET = "dealerUpdated.php";
    public static final String UPDATETECHTICKET = "technicianupdate.php";
    public static final String UPDATETICKETOFFLINE = "offlineTechnicianUpdated.php";
    public static final String REPORTLINKS = "reportLists.php?ticketParams=";
    public static final String REPORTBRANCH = "reportBranchList.php?ticketParams=";
    public static final String REPORTDEALER = "reportDealerList.php?ticketParams=";
    /**
     * Role labels hold human-readable text, including spaces such as "Volvo Team", and must match
     * a role string character for character if compared with equals.
     */
    public static final String DEALER = "Dealer";
    public static final String TECHNICIAN = "Technician";
    public static final String GM = "GM";
    public static final String VOLVOTEAM = "Volvo Team";
    public static final String TEAMLEAD = "Team Lead";
    public static final String CSR = "CSR";
    public static final String SERVICEMANAGER = "Service Manager";
    public static final String SERVICEADMIN = "Service Admin";
    public static final String PARTSMANAGER = "Parts Manager";
    public static final String FIELDSERVICEMANAGER = "Field Service Supervisor";
    public static final String RM = "RM";
    public static final String CUSTOMER = "Customer";
    public static final String HO = "HO";
    /**
     * LOGOUT and CUSTOMERLOGOUT name the same script but use different query keys, logoutParams
     * and logParams.
     */
    public static final String LOGOUT = "logout.php?logoutParams=";
    public static final String CUSTOMERLOGOUT = "logout.php?logParams=";
    public static final String CUSTOMEROPENTICKET = "openTicket.php?otParams=";
    public static final String CUSTOMERCLOSEDTICKET = "closedTicket.php?ctParams=";
    public static final String CUSTOMERREOPENTICKET = "reopenTicket.php?ctParams=";
    public static final String CUSTOMERHAPPYCALLING = "customerHappyCallingList.php?ticketParams=";
    public static final String CREATETICKET = "customerNewTicket.php";
    public static final String MACHINELIST = "customerMachine.php?cmParams=";
    public static final String REOPENATICKET = "happyCallingupdated.php";
    /**
     * This path already starts with "customer/", so BASE_URL + REOPENATICKETCUSTOMER gives
     * ".../webservices3/customer/newReopenTicket.php?reopenParams=", the same as BASE_URL_CUST
     * plus the bare script name.
     */
    public static final String REOPENATICKETCUSTOMER = "customer/newReopenTicket.php?reopenParams=";

}
