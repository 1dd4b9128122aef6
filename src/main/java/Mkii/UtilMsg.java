package Mkii;

import com.ms.security.PolicyEngine;

import java.io.IOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import netscape.security.PrivilegeManager;

public class UtilMsg
    implements Serializable
{
    static final long serialVersionUID = -4977852928201221467L;

    // General Response Messages
    private static final String resetInfoMsg = new String( "Switch has been reset" );

    public static final long RESET_WAIT_TIME = 15000l;

    // UDP (User Datagram Protocol)
    public static final int UM_PORT           = 5000;     // UDP port number
    private static final int UM_SOCKET_TMO    = 500;      // ReceiveSocket timeout
    private static final long UM_TMO          = 2500l;    // msgTime timeout in ms
    private static final int UM_ATTEMPTS      = 2;        // 2 attempts to send
    private static final int UM_MAXQUEUE      = 1024;     // maximum that can be queued
    public static final int UM_MAX_RCV_SIZE = 1501;
    // used to detect a request timeout
    public static final byte TIMEOUT_MSG = -1;

    // Used to indicate version 0 format
    private static final int UM_VERS0_SEQNO = 0x7FFFFFFF;

    // offsets into a message without sequence numbers
    // these are also used for building requests
    private static final int UMCtlFlg   = 3;   // VERS_0: packet ctl info flags offset
    private static final int UMStatusFlg = 2;  // VERS_0: word status flag offset
    private static final int UMLinkHdr  = 1;    // VERS_0: minimum header link length
    private static final int UMHdrLenVer= 0;    // offset to byte with hdr length and version
    public  static final int UMDestAddr = 4;

    // Offsets into a message with sequence numbers
    private static final int UMStageTypes = 7;
    private static final int UMDataLen    = 10;
    private static final int UMCmdCode    = 9;
    private static final int UMSeqNo      = 12;
    public static final int UMData       = 16;
    private static final int UMDataV0     = 12;
    public static final int UMCCmd        = 19;
    private static final int UMCCmdV0     = 15;
    public static final int UMCData       = 20;

    // Header length and version byte of a message with sequence numbers
    private static final int UM_STD_HDR_LEN_VERS = 17;
    
    // Set bits for source control complex flag
    private static final int UMSrcCC     = 0x10000000;
    private static final int UMDstCC     = 0x01000000;
    private static final int UMSrcMask   = 0x00FFFFFF;
    
    // Control EOS flag bit
    private static final byte UMCtlEOS    = 0x20;

    // UDP status types (IpReply Error Codes)
    private static final byte UMStatErr        =  1;  // Message Error
    private static final byte UMStatMsgErr      =  2;  // Length or CKSum Error
    private static final byte UMStatFlashErr    =  3;  // Protocol violation, wrong Flash File location
    private static final byte UMStatLoginErr    =  5;
    private static final byte UMStatNoChassisErr = 6;  // Chassis does not exist
    private static final byte UMStatBadPortErr  =  7;  // Port does not exist
    private static final byte UMStatBusyErr    =  8;
    private static final byte UMStatCPUErr      =  9;
    private static final byte UMStatSaveErr     = 10;
    private static final byte UMStatZoneErr     = 11;
    private static final byte UMStatNoSwitch    = 12;  // Switch does not exist

    // UDP Request Command codes
    public static final byte NOP              =  0;

    public static final byte  MEM_READ_8       =  1;
    public static final byte  MEM_READ_16      =  2;
    public static final byte  MEM_READ_32      =  3;
    public static final byte  MEM_WRITE_8      =  4;
    public static final byte  MEM_WRITE_16     =  5;
    public static final byte  MEM_WRITE_32     =  6;
        public static final int     mfAddr        = 16;
        public static final int     mfCount       = 20;
        public static final int     mfData        = 24;

    public static final byte  VER_REQUEST      =  7;
        public static final int     vrMsgVer      = 16;
        public static final int     vrFlashVer    = 20;
        public static final int     vrPromHwVer   = 24;
        public static final int     vrPromSwVer   = 28;
        public static final int     vrFlashSwVer  = 32;
        public static final int     vrNumQuads    = 36;
        public static final int     vrChassisType = 40;
        public static final int     vrChassisNum  = 44;
        public static final int     vrTopology    = 48;
        public static final int     vrFabricId    = 52;
        public static final int     vrModuleAddr  = 56;
        public static final int     vrWWName      = 60;
        public static final int     vrSysConfigReg= 68;
        public static final int     vrMACAddr     = 72;

    public static final byte  OFL_TEST         =  8;

    public static final byte  TRACE_REQUEST    =  9;
        public static final byte  TRACE_CTRL_SET = 10;
        public static final byte  TRACE_CTRL_REQ = 11;
        public static final int     trTraceCtrl   = 16;
        public static final int     trOffset      = 16;
        public static final int     trEntryCnt    = 18;
        public static final int     trData        = 20;

    public static final byte  FC_PCB_REQ       = 12;
        public static final int     pcbPortNum    = 16;
        public static final int     pcbLinkState  = 56;

    // Log page request, allows the user to select a class 2 or
    // class 1 log page from one port
    public static final byte  MGMT_INFO_DATA_REQ= 13;
        public static final int     mdPortNum         = 16;
        public static final int     mdGroupNum        = 17;
        public static final int     mdTableNum        = 18;
        public static final int      mdCONFIG_GRP      = 1;
        public static final int      mdOPERATION_GRP   = 2;
        public static final int      mdERROR_GRP       = 3;
        public static final int      mdACCNT_GRP       = 4;
        public static final int      mdPORTERR_TBL     = 1;
        public static final int      mdCLASS1_TBL      = 1;
        public static final int    mdCLASS2_TBL      = 2;
        public static final int      mdC2InFrames      = 24;
        public static final int      mdC2OutFrames     = 28;
        public static final int      mdC2Discards      = 40;
        public static final int      mdC2Busy          = 44;
        public static final int      mdC2Rjt           = 48;
        public static final int      mdPortLinkFails   = 24;
        public static final int      mdPortSyncLosses  = 28;
        public static final int      mdPortSigLosses   = 32;
        public static final int      mdPortSeqProto    = 36;
        public static final int      mdPortInvlTx      = 40;
        public static final int      mdPortInvlCrc     = 44;
        public static final int      mdPortDelimiter   = 48;
        public static final int      mdPortAddrId      = 52;
        public static final int      mdPortLinkResetIn = 56;
        public static final int      mdPortLinkResetOut= 60;
        public static final int      mdPortOlsIns      = 64;
        public static final int      mdPortOlsOuts     = 68;

    public static final byte  FLASH_LOAD       = 14;
        public static final int     flSeqNo       = 16;
        public static final int     flBufLen      = 18;
        public static final int     flTotalLen    = 20;
        public static final int     flData        = 24;

    public static final byte  SOFTWARE_RESET   = 15;

    public static final byte  DELAY_RESET      = 38;
    public static final int     drOffset      = 16;

    // IE Statistic Request: Returns IE link statistics
    public static final byte  IESTATS_REQ      = 16;
        public static final int     ieRecv        = 16;

    public static final byte  CHASSIS_STATS_INFO_REQ= 18;
        public static final int     csFirstPortAddr=  16;
        public static final int     csNumPorts      = 20;
        public static final int     csPowerFail     = 21;
        public static final int     csInOrderOn     = 22;
        public static final int     csBoardHeat     = 23;
        public static final int     csBoardTemp     = 24;
        public static final int     csFan1Inst      = 28;
        public static final int     csFan2Inst      = 29;
        public static final int     csFan1Fail      = 30;
        public static final int     csFan2Fail      = 31;
        public static final int     csGBICTypes     = 32;

    public static final byte  SELECT_FC_PORT_CONTROL = 19;
        public static final int spPortNum         = 16;
        public static final int spBBCredit        = 50;
        public static final int spBBSize          = 54;
        public static final int spPWWN            = 64;
        public static final int spNWWN            = 72;
        public static final int spCS3             = 112;
        // spRecvSize is the last 2 bytes of CS2 (class 2 service parameters)
        public static final int spRecvSize        = 8;
        public static final int spCredit          = 12;
        // end of class 2
        public static final int spSeq             = 14;

    // Toggles (on/off/read current) the switch beacon.
    public static final byte SWITCH_BEACON_ON       = 20;
    public static final byte SWITCH_BEACON_OFF      = 21;
    public static final byte SWITCH_BEACON_READ     = 22;

    // These requests retrieve/set customer misc data types (code level,
    // error logs) and OEM misc data types (webtools data).
    public static final byte GEN_DATA_BLK_SET       = 23;
    public static final byte GEN_DATA_BLK_READ      = 24;
        public static final byte gdWebDataTitle       = 4;  // WebTools Data Types
        public static final byte gdWebData            = 5;
        public static final int     gdDataType        = 16;
        public static final int     gdFileBlkNum      = 17;
        public static final int     gdControl         = 18;
        public static final int     gdFileType        = 19;
        public static final int     gdBufLen          = 20;
        public static final int     gdOffset          = 24;
        public static final int     gdSeqNum          = 24;
        public static final int     gdWBufLen         = 26;
        public static final int     gdTotalLen        = 28;
        public static final int     gdData            = 32;

    // All Entries Name Server Request: Returns Name Server for all entries.
    public static final byte NAME_SERVICE_GETNEXTALL  = 51;
        public static final byte nsGetAllNext         = 2;    // request code 
        public static final int     nsReqCode         = 16;   // offset in request header
        public static final int     nsSeqCompl        = 20;
        public static final int     nsMsgReject       = 21;
        public static final int     nsRejCode         = 22;
        public static final int     nsRejExpl         = 23;
        public static final int     nsEntryIndex      = 24;  // Offset in response header
        public static final int     nsNumPorts        = 26;  // same as (nsNumEntries)
        public static final int     nsPortNum         = 27;
        public static final int     nsData            = 28;  // offset to NsEntriesData
        
        public static final int     nsGAN_PortType    = (nsData + 0);
        public static final int     nsGAN_FCAddr      = (nsData + 1);
        public static final int     nsGAN_PortWWN     = (nsData + 4);
        public static final int     nsGAN_PortNameLen = (nsData + 12);
        public static final int     nsGAN_PortName    = (nsData + 13);
        public static final int     nsGAN_NodeWWN     = (nsData + 0);
        public static final int     nsGAN_NodeNameLen = (nsData + 8);
        public static final int     nsGAN_NodeName    = (nsData + 9);
        public static final int     nsGAN_IProcAssoc  = 292;
        public static final int     nsGAN_IPAddr      = (nsData + (nsGAN_IProcAssoc+8) - nsGAN_PortType);
        public static final int     nsGAN_ClassOfService=(nsData + (nsGAN_IPAddr+16) - nsGAN_PortType);
        public static final int     nsGAN_FC4         = (nsData + (nsGAN_ClassOfService+4) - nsGAN_PortType);

    public static final byte MGMT_RESET               = (byte) 0x83;
    public static final byte MGMT_RETRIEVE_IP_CONFIG  = (byte) 0x84;
    public static final byte MGMT_SET_IP_CONFIG       = (byte) 0x85;
        public static final int     ipNetAddress       = 16;
        public static final int     ipNetMask          = 20;
        public static final int     ipGateway          = 28;
        public static final int     ipUseBootp         = 32;
        public static final int     ipArpTMO           = 36;

    public static final byte MGMT_RETRIEVE_SNMP_CONFIG= (byte) 0x86;
    public static final byte MGMT_SET_SNMP_CONFIG     = (byte) 0x87;
    public static final byte MGMT_SET_SNMP_COMMUNITIES= (byte) 0x88;
        public static final int snName                =  16;
        public static final int snContact             =  80;
        public static final int snLocation            = 144;
        public static final int snDoAuth              = 208;
        public static final int snTrapAddr            = 212;
                                                    
    public static final byte CONFIG_MGMT_MSGS     = 0x30;
    public static final byte SNMP_CNFG_MGMT_MSG       = 0x30;
    public static final int   SNMP_CNFG_REQ            = 0x0204;
        public static final int      sysUpTime         = 20;
        public static final int      sysDescr          = 24;
        public static final int      sysObjID          = 88;
        public static final int      conUnitSn         = 152;
                
    public static final byte ACTIVE_PARAM_REQ     =  1;
    public static final byte PENDING_PARAM_REQ    =  2;
    public static final byte SET_ACTIVE_PARAM     =  4;
    public static final byte SET_PENDING_PARAM    =  5;
    public static final byte SAVE_ACTIVE_PARAM    =  6;
    public static final byte SAVE_PENDING_PARAM   =  7; // data
    public static final byte RESET_PENDING_PARAM  =  8; //empty msg
    public static final byte RECONFIG_SWITCH_HDWR =  9;
        public static final int      ccNumPorts       = 20;
        public static final int      ccResetDefaults  = 20;
        public static final int      ccLockedChassis  = 21;
        public static final int      ccChassisNum     = 22;
        public static final int      ccStageType      = 23;
        public static final int      ccFabricId       = 24;
        public static final int      ccAdminMode      = 25;
        public static final int      ccMFSTov         = 26;
        public static final int      ccRttov          = 28;
        public static final int      ccRatov          = 32; //4 bytes
        public static final int      ccEdtov          = 36; //4 bytes
        public static final int      ccPrtAdmState    = 40;
    public static final byte TOPOLOGY_REQUEST     = 16;
        public static final int     trReqDataLen  = 4;
        public static final int     trFirstPort   = 20;
        public static final int     trTotalPorts  = 21;
        public static final int     trChassisNum  = 22;
        public static final int     trStageType   = 23;
        public static final int     trPort0Addr   = 24;
        public static final int     trPortLinks   = 28;
        public static final int     trPLSize      = 12;
        public static final int      trplChassisNum    = 0;
        public static final int      trplStageType     = 1;
        public static final int      trplLinkStatus    = 2;
        public static final int      trplRPortAddr     = 4;
        public static final int      trplLPortAddr     = 8;

    public static final byte BACKUPWWN_CLEAR      = 10; // empty msg
    public static final byte BACKUP_WWN           = 18; // data
    public static final byte BACKUPWWN_STAT       = 19; //
        public static final int     bwFlags       = 20;
        public static final int     bwBackupMax   = 4;

    public static final byte ACTIVE_HARD_ZONE_REQ         = 38;
    public static final byte SET_PENDING_HARD_ZONE        = 41;
    public static final byte ACTIVE_BCAST_ZONE_REQ        = 42;
    public static final byte SET_ACTIVE_BCAST_ZONE        = 44;
    public static final byte ACTIVE_NAMES_ZONE_REQ        = 45;
    public static final byte SET_ACTIVE_NAMES_ZONE        = 47;
    public static final byte SAVE_ALL_ACTIVE_ZONES        = 48;
    public static final byte SAVE_ACTIVE_HARD_ZONES       = 49;
    public static final byte SAVE_ACTIVE_BCAST_ZONES      = 50;
    public static final byte SAVE_ACTIVE_NSPORT_ZONES     = 51;
    public static final byte SAVE_PENDING_HARD_ZONES      = 52;
    public static final byte RESET_PENDING_HARD_ZONES     = 53;
    public static final byte RESET_ACTIVE_BCAST_ZONES     = 54;
    public static final byte RESET_ACTIVE_NAMES_ZONES     = 55;
    public static final byte SET_ACTIVE_HARD_ZONE         = 58;
    public static final byte ACTIVE_WWN_ZONE_REQ          = 60;
    public static final byte ACTIVE_WWN_ZONE_SET          = 64;
    public static final byte ACTIVE_WWN_ZONE_SAVE         = 65;
    public static final byte ACTIVE_WWN_ZONE_RESET        = 66;
    public static final byte NAMES_ZONE_TYPE_REQ          = 67;
    public static final byte NAMES_ZONE_TYPE_SET          = 68;
    public static final byte LINK_PORT_TYPE_SET           = 69;
    public static final byte LINK_PORT_TYPE_REQ           = 70;
    public static final byte WWN_ZONE_DEVICE_DEL          = 71;
    public static final byte SET_ACTIVE_SLZONE            = 120;
    public static final byte GET_ACTIVE_SLZONE            = 121;
    public static final byte GET_SAVED_SLZONE             = 122;
    public static final byte SAVE_ACTIVE_SLZONE           = 123;
        public static final int      znEnableMask    = 20;
        public static final int      znNumSlPorts    = 20;
        public static final int      znWWNOffset     = 20;
        public static final int      znSlSeg         = 24;
        public static final int      znNumZones      = 24;
        public static final int      znNumPorts      = 25;
        public static final int      znUseWWNName    = 25;
        public static final int      znNumEntries    = 26;
        public static final int      znOffset        = 26;
        public static final int      znHighestZn     = 27;
        public static final int      znData          = 28;
        public static final int      znDataLen       = 8;
  
        public static final int      znWWNZone       = 32; // after 8 byte WWN
        public static final int      znWWNDeviceDel  = 20; // return value

      // config chassis type
      public static final byte CFG_CHASSIS_TYPE_REQ         = 56;
      public static final byte CFG_CHASSIS_TYPE_SET         = 57;
        public static final int     ctChassisType           = 20;
        public static final int     ctSLZoningFlag          = 21;

        public static final byte    ctNormal                = 1; 
        public static final byte    ctHub                   = 2; // n/a data packets
        
      // Zoning Mode
      public static final byte CFG_ZONING_TYPE_REQ          = 67;
      public static final byte CFG_ZONING_TYPE_SET          = 68;
        public static final int     ctZoningMode            = 20;

      // Link Mode
      public static final byte CFG_LINK_MODE_SET            = 69;
        public static final int     lmLinkMode              = 20;
        public static final int     lmTPort                 = 0x8001;
        public static final int     lmEPort                 = 2;

      // Determine type of port: FL, PUB, SL, & TL
      // Used to enumerate topology for partition and security
      public static final byte ALL_PORT_STATES_REQ          = 80;
      
      public static final byte SET_ALL_PORT_PENDING         = 83;
        public static final int     apTotalPorts            = 20;
        public static final int     apData                  = 24;
        public static final int     apPendOffset            = 1;
        public static final int     apOpStateOffset         = 2;
        public static final int     apPortTypeOffset        = 3;
        public static final int     apLoginTypeOffset       = 4;
        public static final int     apAlDisabledOffset      = 5;
        public static final int     apMfsOffset             = 6;
        
      // Used for individual port enable and disable
      public static final byte INDV_PORT_ADMN_SET           = 84; // add isActivate byte
      public static final byte INDV_PORT_PENDING_SET        = 85;
        public static final int     isPortNum               = 20;
        public static final int     isPortState             = 21;

      // Used to determine Loop Status for NL Ports
      public static final byte CFG_LOOP_STATUS              = 87;
        public static final int     asPortNum               = 20;
        public static final int     asEntryCnt              = 21;
        public static final int     asInOrder               = 22;
        public static final int     asFirstAddr             = 24;
        public static final int     asPortAddrs             = 28;
        public static final int     asPortStatus            = 156;  // Based on total of 32

      // NL Port Control  (PDisable, PEnable, ...)
      public static final byte CFG_LOOP_PDISABLE            = 88;
      public static final byte CFG_LOOP_PENABLE             = 89;
      public static final byte CFG_LOOP_ENABLEALL           = 90;
      public static final byte CFG_LOOP_REINIT              = 91;
      public static final byte CFG_FL_DISABLE               = 92;
      public static final byte CFG_FL_ENABLE                = 93;
        public static final int     alPort                  = 20;
        public static final int     alUseReset              = 21;
        public static final int     alLipType               = 22;

      // MFS mode
      public static final byte CFG_MFS_MODE                 = 94;
        public static final int mmPortNum               = 20;
        public static final int mmMfsMode               = 21;

      // Performance Statistics - Port counters
      public static final byte CFG_PORT_COUNTS              = 95;
        public static final int pcPortNum               = 20;
        public static final int pcInFrames              = 24;
        public static final int pcLinkFails             = 44;
        public static final int pcLipRecv               = 88;

      // Switch Statistics CONFIG_SWITCH_STATS
      public static final byte CFG_SWITCH_STATS             = 96;
        public static final int ssNumAsics              = 20;
        public static final int ssPortsPerAsic          = 21;
        public static final int ssOutOfBufs             = 24;
        public static final int ssOutOfSMBufs           = 28;
        public static final int ssResetCnt              = 32;
        public static final int ssCntsStart             = 36;
        public static final int ssPEResetCnt            = 40;

      // N-Port Enable, Disable, & Activate
      public static final byte CFG_IPORT_ALL_SET            = 98;   // Private
      public static final byte CFG_IPORT_ACTADM_SET         = 99;   // Private

      // Port Admin State Report
      public static final byte CFG_PORT_SAVEADM             = 102;
        public static final int paPortNum               = 20;
        public static final int paPortType              = 21;
              
        public static final byte paPublic               = 1;
        public static final byte paFLPort               = 2;
        public static final byte paSLPort               = 4;
        public static final byte paTLPort               = 5;    // No name server entry (No public loop)
        public static final byte paDonor                = 6;

      // AL-PA filter table. Use to filter the login SEST.
      public static final byte CFG_ALUT_SETCONF             = 103;  // CONFIG_ALUT_SETCONF
      public static final byte CFG_ALUT_GETCONF             = 104;
      public static final byte CFG_ALUT_GETSAVED            = 105;
      public static final byte CFG_ALUT_GETSTAT             = 110;
      public static final byte CFG_ALUT_SAVEALL             = 108;  // CONFIG_ALUT_SAVEALL 
      public static final byte CFG_ALUT_SAVECONF            = 109;
      public static final byte CFG_ALUT_RESET               = 111;

        public static final int atPortNum               = 0x14;
        public static final int atNumEntries            = 0x15;
        public static final int atAutoLearn             = 0x18;
        public static final int atEntries               = 0x20;
        public static final int atNPorts                = 0x18;

    // used for build port diagnostics
    public static final byte OLT_MSGS       = 0x31;
        public static final byte OLT_STOP_TEST      = 0x01;
        public static final byte OLT_ARB_LOOP       = 0x0D;

    // Echo Loopback Test
    public static final int otPortNo = 20;  // port bytes
    public static final int otSpLen = 21;
    public static final int otSpPat = 22;
    public static final int otStopOnError = 23;
    public static final int otLength = 24;
    public static final int otPattern = 28;
    public static final int otCount = 32;
    public static final byte OLT_BYPASS_TEST = 0x06; // Loop Test
    public static final byte OLT_LOOPBACK_TEST = 0x07; // ASIC level Test
    public static final int flPortNum = 20;
    public static final int flStopOnErr = 21;
    public static final int flTestCnt = 24;

    public static final byte OLT_RESET_LOG = 0x08;
    public static final byte OLT_LOG_REQ = 0x09;

        public static final int olOffset                    = 20;
        public static final int olEntryCnt                  = 22;
        public static final int olLogStart                  = 24;
        public static final int olLogSize                   = 28;
        public static final int olTestCode                  = 0;
        public static final int olFaultCode                 = 1;
        public static final int olPortNum                   = 2;
        public static final int olPortAddr                  = 4;
        public static final int olTestFailed                = 8;
        public static final int olLBTestFlgs                = 12;
        public static final int olRecvData                  = 16;
        public static final int olExpData                   = 20;
        public static final int olTimeStamp                 = 24;

    public static final byte OLT_PORT_STAT = 0x0B;
        public static final int psPortNum                   = 20;
        public static final int psEntryCnt                  = 21;
        public static final int psInOrder                   = 22;
        public static final int psFirstPort                 = 24;
        public static final int psPortAddr                  = 28;
        public static final int psPortStatus                = 156;

    public static final byte OLT_CHASSIS_TEST = 0x03;
    public static final int ctSpLen = 20;
    public static final int ctSpPat = 21;
    public static final int ctStopOnErr = 22;
    public static final int ctLength = 24;
    public static final int ctPattern = 28;
    public static final int ctCount = 32;

    public static final byte OLT_CHASSIS_STATUS_REQ = 0x0A;

        public static final int ctFirstPort                 = 20;
        public static final int ctNumPorts                  = 21;
        public static final int ctTotalPorts                = 22;
        public static final int ctTotalFailCount            = 24;
        public static final int ctTestStatus                = 28;
        public static final int ctTestCount                 = 44;
        public static final int ctFailCount                 = 108;  // ctTestCount + 64

    // Static attributes
    private static MKIIApp app;                    // dependency for log()
    private static DatagramSocket utilSocket = null;      // UDP socket
    private static int nextSeqNumber = 0;                 // Sequence number
    private static InetAddress bcAddr = null;             // BroadCast Address
    private static UtilMsg bcMsg;                         // BroadCast message waiting
    private static final Object queueLock = new Object(); // held while the queue links change
    private static boolean sendDisable;

    // Public attributes
    public UtilMsg next;           // next on Queue
    public UtilMsg prev;           // prev on Queue
    public DatagramPacket sndPkt = null;
    public DatagramPacket rcvPkt;
    public byte[] _bMessage;

    // Private attributes
    private int seqNum;
    private int remainingAttempts;
    private int numResponses;
    private int msgLength;
    private int baseLen;      // encoded data length
    private byte cmd;          // command code
    private int extCmd;            // extended command
    private long msgTime;        // time until timeout
    private Topology topology;     // topology
    private Switch chassis;        // chassis
    private UtilMsgReceiver receiver;   // Used to process the response

    // *********************************************************************************

    // Constructor
    public UtilMsg( byte cmdCode, int dataLen )
    {
	this( cmdCode, 0, dataLen, 1);
    }


    public UtilMsg( byte cmdCode, int extCmd, int dataLen )
    {
	this(cmdCode, extCmd, dataLen, 1);

    }

    
    // Contructor
    public UtilMsg( byte cmdCode, int extCmd, int dataLen, int responses)
    {
       // baseLen counts the data, the 4-byte checksum and, if present, the 4-byte extended
       // command. For example, dataLen 8 with an extended command gives 16.
       baseLen = dataLen + 4;
       if( extCmd != 0 )
         baseLen += 4;

       // 16 spare bytes hold the sequenced header in front of the data. Version 0 layouts slide
       // the data down by 4 instead.
       _bMessage = new byte[baseLen + 16];  // allow space for exteded header without shifting data
       this.cmd      = cmdCode;
       this.extCmd   = extCmd;
       numResponses = responses;

    }


    /**
     * This builds a version 0 poll to the poll address. It shifts the data down from 16 to 12, so
     * it must run on a freshly built message, only once.
     */
    public void buildPollHeader()
    {

        for (int i=UMDataV0; i<_bMessage.length-4; i++ ) {  // Addr to Data
         _bMessage[i] = _bMessage[i+4];
        }

        // The length excludes the checksum. For example, baseLen 16 gives 24, and the checksum is
        // written at bytes 24..27.
        msgLength = baseLen + UMDataV0 - 4;
        seqNum = -1;
        _bMessage[UMCmdCode] = (byte)cmd;       // shift cmd up
        UtilMsg.encodeShort (baseLen, _bMessage, UMDataLen      );
        encodeUnsignedInt(0x00FFFFFDL, _bMessage, UMDestAddr);   // poll
        UtilMsg.encodeInt ( calcCheckSum (_bMessage, msgLength), _bMessage, msgLength);
    }


    // Static util - Returns the checksum starting at line[0] and extending line.length
    // length - maximum length
    private static int calcCheckSum( byte[] line, int length )
    {
       int cksum = 0;                            // running checksum
       int i;                                    // packet index
       byte xx;                                 // signed extention byte

       // The sum is limited to the array length, so an oversized length cannot read past the
       // buffer.
       length=MKIIApp.MIN( length, line.length );
       for( i = 0; i < length; i++ )
       {
          xx = line[i];
                                                // Sign Extend
          cksum += (xx < 0) ? xx + 256 : xx;
       }

       return( cksum );
    }

    // Static
    public static synchronized void closeUDPSocket()
    {
      if( utilSocket != null)
      {
         utilSocket.close();
         utilSocket = null;
      }
    }


    // Static util - Creates the UDPSocket and the broadcast address
    // Require privledge for use in applet.
    private static void createUDPSocket()
    {
       
       try
       {
          // Both privilege calls fail outside their browser environments. The catch then skips
          // socket creation, so utilSocket stays null.
          PrivilegeManager.enablePrivilege("Netcaster");
          PolicyEngine.assertPermission(1);
    
          utilSocket = new DatagramSocket();
          // The 500 ms receive timeout keeps recvMsg from blocking the pump.
          utilSocket.setSoTimeout( UM_SOCKET_TMO );
       }
       catch( Exception e )
       {
          System.out.print( "Exception while creating UDP socket: " + e.toString() + "\n" );
                    e.printStackTrace();
       }

       try{
          bcAddr = InetAddress.getByName( "255.255.255.255" );
       }catch( Exception e )
       {
          System.out.println( "Can't create broadcast " + e.toString());
       }
    }


    // ***************************************************************************************************
    // Message Composition

    // Static - returns byte at offset decoded into an int
    public static int decodeByte( byte[] line, int offset )
    {
        // Masking with 0xff already keeps the value in 0..255, so the next check never fires.
        int value = line[offset] & 0xff;  // Make sure not sign extended
        if(value < 0) value += 256;
        return( value );
    }

    // Static method to extract the data
    // offset - offset to start copying the data
    public static void decodeByteArray( byte[] packet, byte[] buf, int offset, int size )
    {
        for (int i=0; i<size;i++)
        {
            buf[i] = packet[offset+i];
        }
    }

    // Static - Converts 4 bytes starting at offset to converted to an int
    public static int decodeInt( byte[] line, int offset )
    {
        int b1 = ( ( (int) line[offset + 0] & 0xff ) ) << 24;
        int b2 = ( ( (int) line[offset + 1] & 0xff ) ) << 16;
        int b3 = ( ( (int) line[offset + 2] & 0xff ) ) <<  8;
        int b4 = ( ( (int) line[offset + 3] & 0xff )        );

        return (b1 + b2 + b3 + b4);
    }

    // Static - Converts 3 bytes starting at offset converted to an int
    public static int decodeInt24( byte[] line, int offset )
    {
        int b1 = ( ( (int) line[offset + 0] & 0xff ) ) << 16;
        int b2 = ( ( (int) line[offset + 1] & 0xff ) ) <<  8;
        int b3 = ( ( (int) line[offset + 2] & 0xff )        );

        return ( b1 + b2 + b3 );
    }

    // Static
    public static long decodeLong (byte[] packet, int off) {

        long b1 = (packet[off + 7] & 0xffL);
        long b2 = (packet[off + 6] & 0xffL) << 8;
        long b3 = (packet[off + 5] & 0xffL) << 16;
        long b4 = (packet[off + 4] & 0xffL) << 24;
        long b5 = (packet[off + 3] & 0xffL) << 32;
        long b6 = (packet[off + 2] & 0xffL) << 40;
        long b7 = (packet[off + 1] & 0xffL) << 48;
        // The top byte is masked with 0x7f, so the result is never negative. The high bit of the
        // first byte is dropped.
        long b8 = (packet[off    ] &  0x7fL) << 56;

        return (b1 + b2 + b3 + b4 + b5 + b6 + b7 + b8);

    }

    // Static - Converts 2 bytes starting at offset to converted to an int
    public static short decodeShort( byte[] line, int offset )
    {
        int b1 = ( ( (int) line[offset + 0] & 0xFF ) ) << 8;
        int b2 = ( ( (int) line[offset + 1] & 0xFF )       );
        // The value is cast to short, so 0xFFFF decodes as -1. Use decodeUnsignedShort for
        // lengths.
        return (short)(b1 + b2 );
    }

    // Static - Placed String from buffer starting at offset to the point of a zero or end of buffer...
    public static String decodeString( byte[] line, int offset,
                                       int maxlen )
    {
        int i;
        // This stops at the first zero or at maxlen, whichever comes first. It uses the platform
        // default charset.
        for( i = 0; i < maxlen && line[offset + i] != 0; i++ )
	          continue;
        return new String( line, offset, i );
    }

    // Static - Converts 4 bytes starting at offset to converted to an int
    // Returns long to prevent negative values
    public static long decodeUnsignedInt( byte[] line, int offset )
    {
        long b1 = ( ( (long) line[offset + 0] & 0xFF ) ) << 24;
        long b2 = ( ( (long) line[offset + 1] & 0xFF ) ) << 16;
        long b3 = ( ( (long) line[offset + 2] & 0xFF ) ) <<  8;
        long b4 = ( ( (long) line[offset + 3] & 0xFF )        );

        return ( b1 + b2 + b3 + b4 );
    }

    // Static - Converts 2 bytes starting at offset to converted to an int
    public static int decodeUnsignedShort( byte[] line, int offset )
    {
        int b1 = ( ( line[offset + 0] & 0xFF ) ) << 8;
        int b2 = ( ( line[offset + 1] & 0xFF )        );
        return ( b1 + b2 );
    }

    // Static method to find a match. side effects are that match found messages may
    // be dequeued
    private static UtilMsg dequeueMsg( Topology topology, int seqNumber )
    {
        UtilMsg msg;

        // Search queue for seqNumber
        for( msg = topology.Head;
             msg != null;
             msg = msg.next )
        {
            if( msg.seqNum == seqNumber )
            {
               // The message leaves the queue only when its expected response count runs out.
               // Until then it stays, so later replies can match it.
               if( --msg.numResponses < 1 )
                  dequeueMsg( msg );
             return msg;
            }
        }

        // Didn't find on the queue, check broadcast
        if( bcMsg != null && bcMsg.seqNum == seqNumber )
          return bcMsg;
        return null;
    }


    // Static - The queue must be synchronized when modifying next, prev, head and tail
    private static synchronized void dequeueMsg( UtilMsg dequeued )
    {
      synchronized ( queueLock ) {
       // update queue Head
       if( dequeued.topology.Head == dequeued )
           dequeued.topology.Head = dequeued.next;

       // update queue Tail
       if( dequeued.topology.Tail == dequeued )
           dequeued.topology.Tail = dequeued.prev;

       // Unlink ourself
       if( dequeued.prev != null )
           dequeued.prev.next = dequeued.next;

       // Unlink ourself
       if( dequeued.next != null )
           dequeued.next.prev = dequeued.prev;

       // Decrement number on queue
       dequeued.topology.statQueued--;
      }

       // At the end of the queue, clear the CommErrors
       if( dequeued.topology.Head == null)
       {
          Switch sw;

          // Clear any Comm errors, without comm errors it is possible
          // to requeue messages.
          for( int swIdx = 0; (sw = dequeued.topology.getSwitchAt( swIdx )) != null; swIdx++ )
          {
             sw.setCommErr( false );
          }
       }
    }
    
    // Disables the pump, meaning do not allow requests to be sent.
    public static void disableMsgPump()
    {
       sendDisable = true;
    }
    
    // Enables the pump, requests can be sent again.
    public static void enableMsgPump()
    {
       sendDisable = false;
    }

    // Static - Encodes values into buffer lines, the starting offset
    public static void encodeByte( byte value, byte[] outbuffer, int offset )
    {
        outbuffer[offset] = (byte) value;
    }

    // Static util - Places bytes from outbuffer to buffer, starting at the starting offset
    public static void encodeBytes( byte outbuffer[], byte[] buffer, int offset )
    {
        for( int i = 0; i < outbuffer.length; i++ )                // for each byte in outbuffer
        {
            buffer[offset + i] = (byte) outbuffer[i];  // place to buffer at offset + i
        }
    }

    // Static - Encodes a int value into buffer line, the first byte of the integer starts at the offset
    public static void encodeInt( int value, byte[] buffer,
                                    int offset )
    {
        buffer[3 + offset] = (byte) ( value & 0xFF );
        buffer[2 + offset] = (byte) ( ( value >> 8 ) & 0xFF );
        buffer[1 + offset] = (byte) ( ( value >> 16 ) & 0xFF );
        buffer[0 + offset] = (byte) ( ( value >> 24 ) & 0xFF );
    }

    // Static - Encodes a long value into buffer line, the first byte of the long starts at the offset
    public static void encodeLong (long value, byte[] buffer, int offset)
    {
        buffer[offset]     = (byte) ((value >>  56) & 0x000000FFL);
        buffer[offset + 1] = (byte) ((value >>  48) & 0x000000FFL);
        buffer[offset + 2] = (byte) ((value >>  40) & 0x000000FFL);
        buffer[offset + 3] = (byte) ((value >>  32) & 0x000000FFL);
        buffer[offset + 4] = (byte) ((value >>  24) & 0x000000FFL);
        buffer[offset + 5] = (byte) ((value >>  16) & 0x000000FFL);
        buffer[offset + 6] = (byte) ((value >>  8 ) & 0x000000FFL);
        buffer[offset + 7] = (byte) ((value       ) & 0x000000FFL);
    }

    // Static - Encodes a int into at buffer starting at the specified offset
    public static void encodeShort( int value, byte[] buffer, int offset )
    {
        buffer[1 + offset] = (byte) ( value & 0xFF );
        // Dividing by 256 rounds negative values toward zero, which differs from a shift for them.
        // Values should be in 0..65535.
        buffer[0 + offset] = (byte) ( ( value / 256 ) & 0xFF );
    }

    // Static - Encodes a String into the buffer starting at the specified offset
    // and the specified maxLine size. The space after the ending is filled with zeros.
    public static void encodeString( String value, byte[] buffer,
                                       int offset, int maxLen )
    {
        int i;
        int valueLen = value.length();
        // At most maxLen-1 characters are copied, so the field always ends with a zero byte.
        // Characters above 255 keep only their low byte.
        if( valueLen >= maxLen - 1 )
           valueLen = maxLen - 1;
        for( i = 0; i < valueLen; i++ )
           buffer[offset + i] = (byte) ( (int) value.charAt( i ) & 0xFF );
        for( ; i < maxLen; i++ )
           buffer[offset + i] = 0;
    }

    // Static - Encodes an (unsigned) long value into buffer line, the first byte of the integer starts at the offset
    public static void encodeUnsignedInt( long value, byte[] buffer,
                                          int offset )
    {
        buffer[3 + offset] = (byte) ( value & 0xFF );
        buffer[2 + offset] = (byte) ( ( value >> 8 ) & 0xFF );
        buffer[1 + offset] = (byte) ( ( value >> 16 ) & 0xFF );
        buffer[0 + offset] = (byte) ( ( value >> 24 ) & 0xFF );
    }

    /**
     * Returns the base command for this message
     */
    public byte getCommand()
    {
        return (byte) _bMessage[UMCmdCode];
    }

   /**
    * Creates a copy of _this, queuable. Must be subsequently
    * queued to set the sequence number and checksum.
    */
   public UtilMsg getCopy()
   {
       // This reverses the constructor's size: take off the checksum and the extended command to
       // get dataLen back. The data bytes are not copied.
       int dataLen = baseLen - 4;                 // Remove checksum
       if( extCmd != 0 ) dataLen -= 4;            // Remove ext cmd

       // Create Message
       UtilMsg msg = new UtilMsg( cmd, extCmd, dataLen, 1 );
       msg.chassis   = chassis;
       msg.receiver  = receiver;

       return msg;
   }

    // Caution: this code assumes 16 byte headers.
    public int getDataOffset()
    {
        // This assumes the sequenced layout. On version 0 messages the data sits 4 bytes lower.
        return (extCmd != 0 ? UMCData : UMData);
    }

    public InetAddress getDestAddr()
    {
        return sndPkt.getAddress();
    }

   /** Returns the low byte of the extended command.
    */
    public byte getExtCommand()
    {
        return (byte) _bMessage[UMCCmd];
    }

    public byte[] getMsgData()
    {
        return _bMessage;
    }

    public int getMsgLength()
    {
        // if no sequence number, data offset is 12, not 16
        int dataOffset = (this.seqNum != UM_VERS0_SEQNO ? UMData : UMDataV0);
        return dataOffset + UtilMsg.decodeUnsignedShort(_bMessage, UMDataLen);
    }

    public byte[] getRecvMsgData()
    {
        return rcvPkt == null ? null : rcvPkt.getData();
    }

    public int getRecvMsgLength()
    {
        byte[] buffer = rcvPkt == null ? null : rcvPkt.getData();
        if ( buffer == null ) 
            return 0;
        else {
            int dataOffset = this.seqNum != UM_VERS0_SEQNO ? UMData : UMDataV0;
            return dataOffset + UtilMsg.decodeUnsignedShort( buffer, UMDataLen );
        }
    }

    /**
     *  Do not use if request command is an extended command.  Use getExtCommand.
     */
    public byte getRspCommand()
    {
        return (rcvPkt == null ? TIMEOUT_MSG : (byte) rcvPkt.getData()[UMCmdCode] );
    }

    /**
    * Returns the re-formatted extended command
    */
    public byte getRspExtCommand()
    {
        if (rcvPkt == null)
            return TIMEOUT_MSG;
        else
            return (byte)(extCmd == 0 ? 0 : rcvPkt.getData()[UMCCmd]);
    }

    // Returns the re-formatted extended command
    public int getRspExtCommand1()
    {
        // The full 4-byte extended command is read from the start of the response data.
        return(rcvPkt == null ? TIMEOUT_MSG : ( extCmd == 0 ? 0 : UtilMsg.decodeInt( rcvPkt.getData(), UMData )));
    }

    public int getRspSrcAddr()
    {
        if(rcvPkt == null)
            return (int)TIMEOUT_MSG;

        // Source and destination addresses share the same header field.
        int srcAddr = UtilMsg.decodeInt( rcvPkt.getData(), UMDestAddr );
        // Map the source control complex flag onto the destination flag
        if( (srcAddr & UMSrcCC) != 0 )
            return (srcAddr & UMSrcMask) | UMDstCC;
        else
            return srcAddr & UMSrcMask;
    }

    // //////////////////////////////////////////////////////////
    // Response data members
    public byte getRspStatus()
    {
        return (rcvPkt == null ? (byte)TIMEOUT_MSG : rcvPkt.getData()[UMStatusFlg] );
    }

    public boolean getRspStatusFlag()
    {
        byte[] rplData = (rcvPkt == null ? null : rcvPkt.getData());
        // Ignore TMO's       
        if( (rplData == null) || ((rplData[UMStatusFlg] != 0)) || ((rplData[UMCtlFlg] & UMCtlEOS) == UMCtlEOS))
            return true;
        else
            return false;

    }

    // Returns the chassis this msg was queued to.
    public Switch getSwitch()
    {
        return chassis;
    }

    // Used to obtained the total messages length 
    public int getTotalMsgLength()
    {
        // This is the length sent on the wire, including the checksum.
        return( msgLength + 4 );               // add cksum
    }

    // Returns true if the message is a switch configuration or change
    public boolean isSetting()
    {
        return( cmd == 0x04 || cmd == 0x05 || cmd == 0x06 || cmd == 0x0A || cmd == 0x0E || cmd == 0x17 || cmd == (byte) 0x85 || cmd == (byte) 0x87 || cmd == (byte) 0x88 || extCmd == 0x04 || extCmd == 0x05 || extCmd == 0x06 || extCmd == 0x07 || extCmd == 0x12 || extCmd == 0x29 || extCmd == 0x2C || extCmd == 0x2F || extCmd == 0x30 || extCmd == 0x31 || extCmd == 0x32 || extCmd == 0x33 || extCmd == 0x34 || extCmd == 0x3A || extCmd == 0x40 || extCmd == 0x41 || extCmd == 0x78 || extCmd == 0x7B || extCmd == 0x39 || extCmd == 0x44 || extCmd == 0x45 || extCmd == 0x53 || extCmd == 0x54 || extCmd == 0x58 || extCmd == 0x59 || extCmd == 0x5A || extCmd == 0x5B || extCmd == 0x5C || extCmd == 0x5D || extCmd == 0x5E || extCmd == 0x62 || extCmd == 0x63 || extCmd == 0x66 || extCmd == 0x67 || extCmd == 0x6C || extCmd == 0x6D );
    }

    // Sends a broadcast msg out on 255.255.255.255
    public void queueBroadcast( UtilMsgReceiver receiver )
    {
        // Broadcasts do not skip UM_VERS0_SEQNO when taking a sequence number.
        seqNum       = nextSeqNumber++;

        // Broadcast, take the sequence number on the end
        encodeInt( seqNum, _bMessage, UMSeqNo );          // seqNum
        if( extCmd != 0 )
            encodeInt( extCmd, _bMessage, UMData);       // extCmd

        _bMessage[UMHdrLenVer] = (byte) UM_STD_HDR_LEN_VERS;     // header length and version
        msgLength    = baseLen + UMData - 4;        // length without cksum
        _bMessage[9] = cmd;                        // shift cmd
        UtilMsg.encodeShort (baseLen, _bMessage, UMDataLen);

        remainingAttempts = ( numResponses > 0 ? UM_ATTEMPTS : 1 );
        // createUDPSocket also recreates the socket, and it sets bcAddr.
        if( bcAddr == null )                        // Create the broadcast address
           createUDPSocket();

        this.receiver = receiver;
        chassis       = null;
        topology      = null;

        // poll dest address
        encodeUnsignedInt (0x00FFFFFDL, _bMessage, UMDestAddr);

        // Calculate checksum over entire message, cksum immediately follows data
        UtilMsg.encodeInt( calcCheckSum( _bMessage, msgLength ), _bMessage, msgLength );

        sndPkt = new DatagramPacket( _bMessage, msgLength + 4, bcAddr, UM_PORT );
        // Only one broadcast is tracked. A new broadcast replaces the previous one for sending and
        // reply matching.
        bcMsg = this;
    }

    // Adds this message to the send queue of the chassis topology. <br>
    // If the queue is full, or the chassis is in prom mode and the command is not <br>
    // allowed there, it is not added to the queue and this routine returns false. <br>
    // If true is returned, the message will always receive a response. <br>
    public boolean queueMsg( Switch chassis,
			    UtilMsgReceiver receiver )
    {
      // The queue is shared with the pump's dequeueMsg, so both change it under queueLock; the
      // class lock would wait out a pump that sleeps through a reset
      synchronized ( queueLock ) {
        // Keep the app for the log apis
        if ( app == null && chassis != null )
           app = chassis.topology.app;
        
        // Index -1 appears to select the application's main topology. A chassis in any other
        // topology has its message queued on topology 0 instead of its own.
        if ( chassis != null && chassis.topology == MKIIApp.getAppTopology(-1))
           topology = chassis.topology;
        else
           topology = MKIIApp.getAppTopology(0);
        
        // When false is returned, nothing has been changed, and receiver and chassis are not
        // stored.
        if( chassis == null ||                     // Queue should have been set
            topology.statQueued > UM_MAXQUEUE ||   // Can't queue more than MaxQueue
            (                                    // Only queue the following if
               chassis.isPromMode() &&              // in prom mode and
               cmd != (byte)VER_REQUEST &&         // Version
               cmd != (byte)SOFTWARE_RESET &&       // Sw_Reset
               cmd != (byte)TRACE_REQUEST &&       // Trace request
               cmd != (byte)FLASH_LOAD &&           // Flash Load
               cmd != (byte)GEN_DATA_BLK_SET &&    // download web tools data
               cmd != (byte)GEN_DATA_BLK_READ &&   // read web tools data
               !(cmd >= (byte)MEM_READ_8 &&
               cmd <= (byte)MEM_WRITE_32)  &&    // memory access and
               !(cmd >= (byte)MGMT_RESET &&
               cmd <= (byte)MGMT_SET_IP_CONFIG)  // Can be done on promOnly
            ) )
            return( false );

     	  // Store the requester 
        this.receiver  = receiver;
        this.chassis   = chassis;                   

        // Set this up for re-sending
       remainingAttempts     = ( numResponses > 0 ? UM_ATTEMPTS : 1 );

        topology.statQueued++;
        // next is not cleared here. A message is expected to be queued only once while it is live.
        if( topology.Tail == null )
        {
          topology.Head = this;
        }
        else
        {
          // link from end of list to us
          topology.Tail.next = this;

          // link from us to end of list
          prev = topology.Tail;
        }
        // Assign the new tail
        topology.Tail = this;              // point to  last message
        return true;
      }
    }


    public void queueMsgCopy() {

      queueMsg(chassis, receiver);

    }


    // Builds the start of the message.
    public void queueStart(Switch ch)
    {
        // Version 0 shifts the data down 4 bytes, once: a resend (sequence number already
        // UM_VERS0_SEQNO) has the version 0 layout.
        if (ch.isVersion0()) {
            for(int i=UMDataV0;seqNum != UM_VERS0_SEQNO && i<_bMessage.length-4 ;i++ ) {
             _bMessage[i] = _bMessage[i+4];
            }
    
            // After the shift, the extended command goes in front of the data, at offset 12.
            if(extCmd!=0)
               UtilMsg.encodeInt( extCmd, _bMessage, UMDataV0 );
    
            msgLength = baseLen + UMDataV0 - 4;
            seqNum    = -1;
            }
        else {
            seqNum    = nextSeqNumber++;
            // The value UM_VERS0_SEQNO is skipped so a sequenced message can never be confused
            // with a version 0 reply.
            if(nextSeqNumber == UM_VERS0_SEQNO)
                nextSeqNumber = 0;

            // take the sequence number on the end
            encodeInt( seqNum, _bMessage, UMSeqNo );          // seqNum

            if(extCmd!=0)
                encodeInt( extCmd, _bMessage, UMData );   // extCmd

            _bMessage[UMHdrLenVer] = (byte) UM_STD_HDR_LEN_VERS;     // header length and version
            msgLength = baseLen + UMData - 4;        // length without cksum
        }

        _bMessage[UMCmdCode ] = (byte) cmd;                    // shift cmd
        UtilMsg.encodeShort (baseLen, _bMessage, UMDataLen      );

        // Encode the chassis for logging purposes
        UtilMsg.encodeUnsignedInt (ch.getChassisAddr(), _bMessage, UMDestAddr);

        // Calculate checksum over entire message, cksum immediately follows data
        UtilMsg.encodeInt ( calcCheckSum( _bMessage, msgLength ), _bMessage, msgLength);
    }


    // All errors should and are returned via a receiveMsg packet, to allow the originator
    // of the message to do additional checking
    // Entry: receiving socket must be setup and waiting
    // Exit: tries to receive a message, updates message or chassis with
    // errors. If there are queued messages a reply is expected, but it
    // may do nothing if no incoming message.
    public static int recvMsg()
    {
        // One entire message
        byte[] rcvBuf = new byte[UM_MAX_RCV_SIZE];

        DatagramPacket rPkt;                              // packet data
        UtilMsg msg;                                        // message
        Topology topology;                                  // topology
        int rlSize;

        // if queue is empty then no response
        boolean more = false;
        // Index -1 is checked as well as the listed rows. Waiting on the socket is skipped when no
        // topology has queued messages.
        for( int i = -1; i < MKIIApp.LIST_ROWS; i++ )
        {
           topology = MKIIApp.getAppTopology( i );
           if( topology != null && topology.Head != null )
           {
              more = true;
              break;
           }
        }

        if( !more )
           return -1;

        if( utilSocket == null )
           createUDPSocket();
        
        rPkt = new DatagramPacket( rcvBuf, UM_MAX_RCV_SIZE );
        try
        {
           PrivilegeManager.enablePrivilege("Netcaster");
           PolicyEngine.assertPermission(1);

           try
           {
              // Reception blocks for at most UM_SOCKET_TMO, 500 ms, and then throws an
              // IOException, which is treated as "nothing received".
              utilSocket.receive( rPkt );
           } catch ( ArrayIndexOutOfBoundsException ai )
           {
              System.out.println("Exception thrown in UDPSocket.receive()");
              System.out.println("Close and Re-open socket");
              closeUDPSocket();
              createUDPSocket();
           }
           
        } catch( IOException ie )                 // Receive TimeOut
        {
           // A timeout returns 0, and so does a processed reply. Only -1 means there was nothing
           // to wait for, or no permission.
           return 0;
        } catch( Exception e )
        {
                System.out.println("Application cannot run without requested security privileges.");
                return -1;    // don't communicate!
        }

        // If the header length/version byte contains something in the MSN the version is NOT 0
        boolean isVers0 = (rcvBuf[UMHdrLenVer] & 0xF0) == 0;

        // The total size is the data length plus the header size: 12 for version 0, 16 otherwise.
        // For example, a data length of 20 gives 36 bytes, with the checksum at bytes 32..35.
        rlSize = UtilMsg.decodeUnsignedShort( rcvBuf, UMDataLen ) + (isVers0 ? UMDataV0 : UMData);
        // A length field that claims more than the buffer holds is dropped without counting it as
        // an error.
        if( rlSize > rcvBuf.length )
           return 0;
        // The checksum covers everything before its own 4 bytes, matching what calcCheckSum
        // produced on send.
        int calcSum = calcCheckSum(rcvBuf, rlSize - 4);
        int rcvSum = UtilMsg.decodeInt(rcvBuf, rlSize - 4);

        topology = MKIIApp.locateTopologyByInet (rPkt.getAddress());
        // A reply from an address with no known topology can only be the broadcast. It is passed
        // on only when the checksum is good, and bcMsg is kept for further replies.
        if(topology == null) {
            // This is a broadcast response and we have no way to match it up
            if( bcMsg != null ) {
               if(calcSum == rcvSum) {
                 bcMsg.rcvPkt = rPkt;
                 bcMsg.receiver.receiveResponse(bcMsg);
               }
            }
            return 0;
        }


        if( calcSum != rcvSum )
        {
           topology.statCksum++;
           return 0;
        }

        // A version 0 reply is moved into the sequenced layout, with data at 16 instead of 12, so
        // callers can read fixed offsets either way. Clearing the control flags first keeps the
        // EOS bit from being read in the old layout.
        if (isVers0)
        {
           // Shift the data up by 4 bytes into the sequenced layout
           byte[] shiftingBytes = new byte[rlSize];
           rcvBuf[UMCtlFlg] = 0;
           // This goes through a temporary array because the source and destination regions
           // overlap.
           MKIIApp.byteCopy(rcvBuf, UMDataV0, shiftingBytes, 0, rlSize - UMDataV0);
           MKIIApp.byteCopy(shiftingBytes, 0, rcvBuf, UMData, rlSize - UMData);
        }

        int seqNum;
        if(isVers0) {
            // Version 0 replies carry no sequence number, so they match whichever queued message
            // was given UM_VERS0_SEQNO at send time.
            seqNum = UM_VERS0_SEQNO;
        } else {
            seqNum = UtilMsg.decodeInt(rcvBuf, UMSeqNo);
        }

        // If a response is found, it is removed from the queue
        msg = dequeueMsg( topology, seqNum );
        
        // A broadcast has no topology nor chassis: its reply goes to its receiver, as above
        if( msg != null && msg == bcMsg && msg.topology == null )
        {
           bcMsg.rcvPkt = rPkt;
           bcMsg.receiver.receiveResponse(bcMsg);
           return 0;
        }


        if( msg != null )
        {
           // The outstanding count is lowered before the receiver runs, which lets the next queued
           // message be sent.
           msg.topology.decrUtilMsgCount();
           topology.statRcv++;
           msg.rcvPkt = rPkt;

           // Respond as can respond (Success only verified on request)
           msg.chassis.setState(Switch.SWITCH_ACTIVE);

           // If the broadcast address that was matched up doesn't match the switch
           // address on the chassis, swap in the original switch address.
           if(msg.chassis.getChassisAddr() == 0x00FFFFFD && msg.chassis.netAddr != null && msg.chassis.netAddr.equals(msg.getDestAddr()))
               msg.chassis.setChassisAddr(msg.getRspSrcAddr());

           // Log the raw packet in debug mode
           if( msg.chassis.debugMode )
                app.rawLogMilli( "Recv " + rPkt.getAddress().getHostAddress() + '\n', rPkt.getData(), rPkt.getLength() );

           msg.chassis.setPollOk( true );
           msg.receiver.receiveResponse(msg);
           
           // Give the switch time after setting the active hard zone
           if (msg.cmd == CONFIG_MGMT_MSGS && msg.extCmd == SET_ACTIVE_HARD_ZONE )  {
              try { Thread.sleep(4000);
              } catch(InterruptedException ee){
              }
           }
        }
        else // No message found, it must have timed out
        {
           // A reply with no matching queued message is counted as a duplicate. This includes late
           // replies to sends that have already been retried.
           topology.statDupRsp++;
        }

        // correct version 0 discrepancies as appropiate
        if(msg != null)
            if( (!msg.chassis.isPromMode()) && msg.chassis.isVersion0() )
                msg.chassis.toggleVersion0();

        return 0;
    }

    // scans UDP MessageQueue and sends unsent requests or resends messages
    // timed out; you need to do a RecvMsg if any messages are on the queue
    public static synchronized void sendMsgs()
    {
        long now = System.currentTimeMillis();

        if( utilSocket == null )
           createUDPSocket();

        if (sendDisable == true)
            return;
        
        Topology topology;
        UtilMsg msg;
        // A missing topology at index -1 is skipped; the scan ends at the next missing one
        for( int i = -1; (topology = MKIIApp.getAppTopology( i )) != null || i < 0; i++ )
        {
           if( topology == null )
              continue;

           // Remove messages with the msgTime earlier than now, excluding
           // messages that are sitting in the queue.
           while( (msg = topology.Head) != null && msg.msgTime < now)
           {
              // The outstanding count is lowered for every expired head, including one that was
              // never sent, before the branch decides whether to resend or drop it.
              topology.decrUtilMsgCount();

              if( msg.remainingAttempts <= 0 )      // exhausted number of re-sends
              {
                topology.statTMO++;
                dequeueMsg( msg );
                if(msg.receiver!=null)
                  msg.receiver.receiveResponse(msg);
              }
              else if( msg.chassis.hasCommErr() )   // used to skip the resend
              {
                dequeueMsg( msg );
                if(msg.receiver!=null)
                  msg.receiver.receiveResponse(msg);
              }
              else if (topology.getUtilMsgCount() <= 0) { // send only when nothing is outstanding
                 // The first send starts with remainingAttempts equal to UM_ATTEMPTS, so only
                 // later sends are counted as resends.
                 if(  msg.remainingAttempts != UM_ATTEMPTS )
                    topology.statResent++;
                 --msg.remainingAttempts;
                 // The reply window is UM_TMO, 2500 ms. With UM_ATTEMPTS of 2, an unanswered
                 // message is reported about 5 s after its first send.
                 msg.msgTime = now + UM_TMO;
                 topology.statSent++;

                 // The header, sequence number and checksum are rebuilt on every send, so each
                 // resend takes a fresh sequence number, and a late reply to the earlier send no
                 // longer matches.
                 msg.queueStart(msg.chassis);

                 // Version 0 messages have no sequence number on the wire. UM_VERS0_SEQNO is what
                 // recvMsg assigns to version 0 replies, so this is what lets the two match.
                 if(msg.seqNum == -1)
                   msg.seqNum = UM_VERS0_SEQNO;

                 // The packet wraps _bMessage directly, so queueStart's rewrites are what gets
                 // sent. Its length is fixed at the first send.
                 if( msg.sndPkt == null )
                 {
                    // Packet is allocated for client device
                    msg.sndPkt = new DatagramPacket( msg._bMessage, msg.msgLength + 4 );
                    msg.sndPkt.setPort( UM_PORT );
                 } // if

                 InetAddress netAddr = msg.topology.getFabricNetAddr( msg.chassis );

                 // With no network address, the message is dropped and reported to its receiver as
                 // having no response.
                 if(netAddr == null) {
                   dequeueMsg( msg );
                   // Report the failure to the receiver
                   msg.receiver.receiveResponse(msg);
                   continue;
                 }

                 msg.sndPkt.setAddress( netAddr );

                 try
                 {
                     PrivilegeManager.enablePrivilege("Netcaster");
                     PolicyEngine.assertPermission(1);
                 }
                 catch(Exception e)
                 {
                     System.out.print("Application cannot run without requested security privileges.\n");
                     e.printStackTrace();
                     return;
                 }

                 try
                 {
                        // Clearing receiver here makes the code after the try drop the message
                        // instead of counting it as outstanding.
                        if( msg.sndPkt.getAddress() == null )
                        {
                          msg.receiver=null;
                        }
                        else
                        {
                           // Log the raw packet in debug mode
                           if( msg.chassis.debugMode )
                               app.rawLogMilli( "Send " + msg.chassis.getName() +
                                          " : " + msg.sndPkt.getAddress().getHostAddress() + "\n",
                                          msg.sndPkt.getData(), msg.sndPkt.getLength() );

                           try
                           {
                             utilSocket.send( msg.sndPkt );
                           } catch ( ArrayIndexOutOfBoundsException ai )
                           {
                             System.out.println("Exception thrown in UDPSocket.send()");
                             System.out.println("Close and Re-open socket");
                             closeUDPSocket();
                             createUDPSocket();
                           }

                           // After setting the active hard zone, polling is paused so the switch
                           // can apply the zone. recvMsg also sleeps 4 s on the reply.
                           if (msg.cmd == CONFIG_MGMT_MSGS && msg.extCmd == SET_ACTIVE_HARD_ZONE)
                              app.pollThread.PausePolling( 5 );

                           // A reset makes the switch unavailable for a while; pause polling
                           // and, for a software reset, clear the topology afterwards
                           int secondsToPause = 0;
                           boolean doClear = false;
                           
                           // Software Reset
                           if(msg.cmd == SOFTWARE_RESET ) {
                              secondsToPause = 15;
                              doClear = true;
                           }

                           if ( (msg.cmd == CONFIG_MGMT_MSGS && msg.extCmd == RECONFIG_SWITCH_HDWR) )  {
                              secondsToPause = 4;
                           }

                           // This busy-waits on the pump thread itself for the whole pause, for
                           // example 15 s for a software reset. sendMsgs is synchronized, so it
                           // blocks other senders for that time.
                           if ( secondsToPause > 0)  {
                              app.pollThread.PausePolling( secondsToPause );
                              try
                              {
                                 long singleCheck = System.currentTimeMillis();
                                 while(System.currentTimeMillis()-singleCheck < (1000*secondsToPause))
                                     Thread.sleep(100);
                              }
                              catch(Exception e)
                              {
                                 app.showMsg(resetInfoMsg,MKIIApp.MSG_INFO);
                              }
                                    
                              // After a software reset, cached state for the whole topology is
                              // discarded.
                              if (doClear)
                                 app.clearTopology(topology);                 
                           }
                        }
                } catch( Exception e )
                {
                    System.out.print("Application cannot run without requested security privileges.\n");
                    System.out.print( "ERROR: " + e.toString() + "\n" );
                    e.printStackTrace();
                } // try


                // If the receiver was cleared, drop the message
                if(msg.receiver==null)
                {
                  dequeueMsg( msg );
                }

                // Increment on queue
                else
                  topology.incrUtilMsgCount();
              } // else
           } // while
        } // for

        // A pending broadcast is sent once. Clearing sndPkt keeps later passes from resending it,
        // while bcMsg stays set so replies can still be matched.
        if( bcMsg != null && bcMsg.sndPkt != null )
        {
           try
           {
              PrivilegeManager.enablePrivilege("Netcaster");
              PolicyEngine.assertPermission(1);

              utilSocket.send(bcMsg.sndPkt);
              bcMsg.sndPkt = null;
           }
           catch( Exception e )
           {
              System.out.println( "Broadcast error " + e.toString());
           }
        }
    }

    // return true if there is no response or the switch does not exist
    public boolean switchInvalid()
    {
        // If the status is an invalid switch error
        return ( rcvPkt == null ? true :
                 rcvPkt.getData()[UMStatusFlg] == UMStatNoSwitch );
    }
}
