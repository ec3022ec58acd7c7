/*
 * Builds outgoing Bluetooth lock command frames: the constructor stores a command-type string and
 * an optional CommandParams, build() picks the one-byte command code and the payload for that
 * type, and getPacket() then returns the finished byte array. build() checks and reshapes the
 * parameters for each command. Some values pass through unchanged, some go through LockCrypto,
 * some are XORed with an 8-byte communication key, and the full 0x30 password command hides its
 * data inside random filler. The payload is then wrapped in a header, version, command, two-byte
 * length and two-byte checksum. The frame fields are instance state written by build(), so
 * getPacket() gives a frame only after build() has reached the framing step.
 */
package com.velvatec.xiaodisdk4.blecore.xiaodilock.packet;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.elrovia.utils.ByteUtils;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.Checksum;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.LockCrypto;

import java.util.Random;

/**
 * Each instance is tied to one command type fixed at construction; build() writes the frame arrays
 * below and leaves the result in packet.
 */
public class CommandPacketBuilder {
    private final static String TAG = CommandPacketBuilder.class.getSimpleName();
    /**
     * Compared against fixed type strings in build(); a null or unrecognised value matches no
     * branch, and build() returns false.
     */
    private String commandType = null;
    /**
     * May be null; branches whose command carries no payload never read it, and every branch that
     * does read it checks it for null first.
     */
    private CommandParams params = null;
    /**
     * These sizes feed the offset arithmetic in the framing step and the 20-byte budget of the
     * full 0x30 command, so changing one shifts every later offset.
     */
    private byte[] header = new byte[1];//1个字节
    private byte[] version = new byte[1];
    private byte[] command = new byte[1];//命令字
    /**
     * Payload length, high byte first; replaced with a pair of zero bytes when there is no
     * payload.
     */
    private byte[] lengthBytes = new byte[2];//2个字节
    /**
     * Set only by the branch for the chosen command; on a first build, commands that send no data
     * leave it null, which selects the seven-byte frame.
     */
    private byte[] payload = null;
    /**
     * Only its length is used: the checksum bytes are computed into a separate array and copied
     * straight into packet.
     */
    private byte[] crc = new byte[2];//2个字节
    /**
     * Null until a build() call reaches the framing step.
     */
    private byte[] packet = null;//最终要发送的整个数据包

    /**
     * Does no checking; a bad type or bad parameters show up only when build() runs.
     */
    public CommandPacketBuilder(String commandType, CommandParams params) {
        this.commandType = commandType;
        this.params = params;
    }

    /**
     * Returns the frame from the last build() that reached framing, or null if none has.
     */
    public byte[] getPacket() {
        return packet;
    }

    /**
     * Returns true with packet filled, or false when the type is unknown, params is null where it
     * is needed, a field has the wrong length or fails a LockCrypto check, or framing throws. Each
     * branch sets command[0] and payload, and the shared code after the chain frames them.
     */
    public Boolean build() {
        header[0] = (byte) 0xFE;
        version[0] = (byte) 0x01;
        // Open command 0x03: the encrypted channel password, which must be exactly KEY_LEN bytes,
        // is followed by the encrypted mobile account in a buffer of KEY_LEN + ACCOUNT_LEN bytes.
        if ("com.velvatec.ble.BLE_CMDTYPE_OPENBLELOCK".equals(commandType)) {
            command[0] = (byte) 0x03;

            if (params == null) {
                LogUtils.e(TAG, "cmd parse error");
                return false;
            }

            byte[] keyData = LockCrypto.encryptKey(params.getChannelPwd());
            byte[] accountData = LockCrypto.encryptAccount(params.getMobileAccount());

            if (keyData == null || keyData.length != PacketSpec.KEY_LEN) {
                LogUtils.e(TAG, "cmd parse error");
                return false;
            }

            if (accountData == null) {
                return false;
            }

            //载荷数据为密钥+账号
            payload = new byte[PacketSpec.KEY_LEN + PacketSpec.ACCOUNT_LEN];

            // Key first, then account; if the encrypted account is shorter than ACCOUNT_LEN, the
            // trailing bytes of payload stay zero.
            System.arraycopy(keyData, 0, payload, 0, keyData.length);
            System.arraycopy(accountData, 0, payload, keyData.length, accountData.length);
        } else if ("com.velvatec.ble.BLE_CMDTYPE_SYNCBLELOCKTIME".equals(commandType)) {
            // Time sync 0x23: the time bytes are copied unchanged and must be exactly
            // SYSTEM_TIME_LEN long.
            command[0] = (byte) 0x23;

            if (params == null) {
                LogUtils.e(TAG, "cmd parse error");
                return false;
            }
            byte[] sysTimeData = params.getTimeSync();
            if (sysTimeData == null || sysTimeData.length != PacketSpec.SYSTEM_TIME_LEN) {
                LogUtils.e(TAG, "cmd parse error");
                return false;
            }
            payload = new byte[sysTimeData.length];
            System.arraycopy(sysTimeData, 0, payload, 0, sysTimeData.length);
        } else if ("com.velvatec.ble.BLE_CMDTYPE_ADDBLELOCKFINGER".equals(commandType)) {
            // Starts fingerprint enrolment with no payload; params is not read.
            command[0] = (byte) 0x24;

        } else if ("com.velvatec.ble.BLE_CMDTYPE_ADDBLELOCKMOBILEACCOUNT".equals(commandType)) {
            // 0x25 adds a mobile account: the payload is only the encrypted account, zero-padded
            // to ACCOUNT_LEN if it is shorter.
            command[0] = (byte) 0x25;

            if (params == null) {
                LogUtils.e(TAG, "cmd parse error");
                return false;
            }
            byte[] accountData = LockCrypto.encryptAccount(params.getMobileAccount());
            if (accountData == null) {
                return false;
            }
            payload = new byte[PacketSpec.ACCOUNT_LEN];
            System.arraycopy(accountData, 0, payload, 0, accountData.length);

        } else if ("com.velvatec.ble.BLE_CMDTYPE_ADDSMARTKEYAUTH".equals(commandType)) {
            // 0x26 sends the secret key from getSecretKey13(), split into 8 + 5 bytes, with each
            // part XORed against the leading bytes of the 8-byte communication key.
            command[0] = (byte) 0x26;

            if (params == null) {
                LogUtils.e(TAG, "cmd parse error");
                return false;
            }

            byte[] encryptKey = params.getSecretKey13();

            byte[] commKey = params.getSecretKey();
            // The communication key must be exactly INFO_LEN_8BYTE bytes, since the loops below
            // index it by the same position as the key parts.
            if (commKey == null || commKey.length != PacketSpec.INFO_LEN_8BYTE) {
                LogUtils.e(TAG, "0x26,通讯秘钥格式不正确");
                return false;
            }

            //先截取8字节加密算法
            byte[] tempDataArray = ByteUtils.getSubbytes(encryptKey, 0, 8);
            // A null sub-array means the slice could not be taken, and the command is abandoned.
            if (tempDataArray == null) {
                LogUtils.i(TAG, "0x26,tempDataArray == null");
                return false;
            }
            //再截取5字节数据
            byte[] tempDataEnd = ByteUtils.getSubbytes(encryptKey, 8, 5);
            if (tempDataEnd == null) {
                LogUtils.i(TAG, "0x26,tempDataEnd == null");
                return false;
            }

            //秘钥数据加密
            for (int i = 0; i < tempDataArray.length; i++) {
                // Byte i of the first part is XORed with key byte i; for example 0x12 ^ 0x34 gives
                // 0x26.
                tempDataArray[i] = (byte) (tempDataArray[i] ^ commKey[i]);
            }
            for (int i = 0; i < tempDataEnd.length; i++) {
                // The 5-byte tail reuses key bytes 0 to 4, so the first five key bytes mask both
                // parts.
                tempDataEnd[i] = (byte) (tempDataEnd[i] ^ commKey[i]);
            }
            LogUtils.i(TAG, "0x26,加密后，tempDataArray=" +
                    ByteUtils.bytesToHexString(tempDataArray));
            LogUtils.i(TAG, "0x26,加密后, tempDataEnd=" +
                    ByteUtils.bytesToHexString(tempDataEnd));

            //最后解析出来的
            payload = new byte[13];
            // The result is the 8 masked bytes followed by the 5 masked bytes, 13 in total, in
            // their original order.
            System.arraycopy(tempDataArray, 0, payload, 0, tempDataArray.length);
            System.arraycopy(tempDataEnd, 0, payload, tempDataArray.length, tempDataEnd.length);

        } else if ("com.velvatec.ble.BLE_CMDTYPE_DELETEBLELOCKFINGER".equals(commandType)) {
            // 0x28 sends the fingerprint page ID unchanged. It must be exactly three coordinates
            // of FINGERPRINT_COORDINATE_LEN bytes each, or build() returns false without logging.
            command[0] = (byte) 0x28;

            if (params == null) {
                LogUtils.e(TAG, "cmd parse error");
                return false;
            }
            byte[] fingerprintCoordinate = params.getFingerPageId();
            if (fingerprintCoordinate == null) {
                return false;
            }
            if (fingerprintCoordinate.length != PacketSpec.FINGERPRINT_COORDINATE_LEN * 3) {
                return false;
            }

            payload = new byte[PacketSpec.FINGERPRINT_COORDINATE_LEN * 3];
            System.arraycopy(fingerprintCoordinate, 0, payload, 0, fingerprintCoordinate.length);
        } else if ("com.velvatec.ble.BLE_CMDTYPE_DELETEBLELOCKMOBILEACCOUNT".equals(commandType)) {
            // 0x29 deletes a mobile account with the same payload layout as 0x25, just a different
            // command byte.
            command[0] = (byte) 0x29;

            if (params == null) {
                LogUtils.e(TAG, "cmd parse error");
                return false;
            }

            byte[] accountData = LockCrypto.encryptAccount(params.getMobileAccount());
            if (accountData == null) {
                return false;
            }
            payload = new byte[PacketSpec.ACCOUNT_LEN];
            System.arraycopy(accountData, 0, payload, 0, accountData.length);
        } else if ("com.velvatec.ble.BLE_CMDTYPE_DELETESMARTKEY".equals(commandType)) {
            // 0x2A sends the key from getSecretKey13() unmasked, unlike 0x26, and payload takes
            // whatever length that getter returns.
            command[0] = (byte) 0x2A;

            if (params == null) {
                LogUtils.e(TAG, "cmd parse error");
                return false;
            }

            payload = new byte[params.getSecretKey13().length];
            System.arraycopy(params.getSecretKey13(), 0, payload, 0, params.getSecretKey13().length);

        } else if ("com.velvatec.ble.BLE_CMDTYPE_UPDATEBLELOCKFINGERATTRIBUTE".equals(commandType)) {
            // 0x2B updates a fingerprint's attributes: coordinates, warning flag, time switch and
            // time interval, in that order.
            command[0] = (byte) 0x2B;

            if (params == null) {
                LogUtils.e(TAG, "cmd parse error");
                return false;
            }

            byte[] warningFlag = params.getLoveAlarmFlag();
            byte[] timeSwitch = params.getTimeStatus();
            byte[] timeInterval = params.getTimeRange();
            byte[] fingerprintCoordinate = params.getFingerPageId();

            if (fingerprintCoordinate == null) {
                return false;
            }
            if (fingerprintCoordinate.length != PacketSpec.FINGERPRINT_COORDINATE_LEN * 3) {
                return false;
            }

            // Validity of the flag and the switch is decided by LockCrypto; a false result ends
            // the build without logging.
            if (!LockCrypto.isWarningFlagValid(warningFlag)) {
                return false;
            }

            if (!LockCrypto.isTimeSwitchValid(timeSwitch)) {
                return false;
            }


            if (timeInterval == null || timeInterval.length != PacketSpec.TIME_INTERVAL_LEN) {
                return false;
            }
            // The literal 2 reserves room for the warning flag and time switch, so the copies
            // below fit only when those two arrays total two bytes.
            payload = new byte[fingerprintCoordinate.length +
                    2 + timeInterval.length];

            System.arraycopy(fingerprintCoordinate, 0, payload, 0, fingerprintCoordinate.length);
            System.arraycopy(warningFlag, 0, payload, fingerprintCoordinate.length, warningFlag.length);
            System.arraycopy(timeSwitch, 0, payload, fingerprintCoordinate.length + warningFlag.length, timeSwitch.length);
            System.arraycopy(timeInterval, 0, payload, fingerprintCoordinate.length + warningFlag.length + timeSwitch.length, timeInterval.length);

        } else if ("com.velvatec.ble.BLE_CMDTYPE_UPDATEBLELOCKOPENLOCKPASSWORD_SIMPLE".equalsIgnoreCase(commandType)) {
            // Simple password update 0x30: the password is copied unmasked and must be
            // UPDATE_LOCK_SIMPLE_PASSWORD_LEN bytes. This type is matched ignoring case, and it
            // shares its command byte with the full variant below.
            command[0] = (byte) 0x30;

            if (params == null) {
                LogUtils.e(TAG, "cmd parse error");
                return false;
            }


            byte[] tempPassword = params.getOpenLockPwd();
            if (tempPassword == null ||
                    tempPassword.length != PacketSpec.UPDATE_LOCK_SIMPLE_PASSWORD_LEN) {
                return false;
            }
            payload = new byte[PacketSpec.UPDATE_LOCK_SIMPLE_PASSWORD_LEN];
            System.arraycopy(tempPassword, 0, payload, 0, tempPassword.length);

        } else if ("com.velvatec.ble.BLE_CMDTYPE_UPDATEBLELOCKOPENLOCKPASSWORD".equals(commandType)) {
            // Full 0x30 update: the 6-byte open password is XORed with the 6-byte device MAC
            // (inverted first when its last byte is odd) and the 6-byte time. The result is then
            // placed at a random offset inside random filler, so the finished frame is exactly 20
            // bytes.
            command[0] = (byte) 0x30;


            if (params == null) {
                return false;
            }

            byte [] openLockPassWordBytes=params.getOpenLockPwd();
            byte []deviceMacAddressData=params.getDeviceMac();
            byte []systemTimeData=params.getDateTime();
            // All three inputs must be 6 bytes because the XOR loops below walk them in step,
            // index by index.
            if((openLockPassWordBytes==null)||(openLockPassWordBytes.length!=6)){
                return false;
            }

            if((deviceMacAddressData==null)||(deviceMacAddressData.length!=6)){
                LogUtils.e(TAG, "0x30,设备mac地址数据验证失败");
                return false;
            }

            if((systemTimeData==null)||(systemTimeData.length!=6)){
                LogUtils.e(TAG, "0x30,时间数据验证失败");
                return false;
            }

            // mac地址的最后一个字节判断为奇数（lsb判断），对mac地址的数据取反，就当是加扰吧，偶数不搞取反操作
            if(deviceMacAddressData[deviceMacAddressData.length-1]%2!=0){
                for(int i=0;i<deviceMacAddressData.length;i++) {
                    // The compound XOR narrows back to byte, so this flips all 8 bits: 0x0B
                    // becomes 0xF4. It writes into the array returned by getDeviceMac().
                    deviceMacAddressData[i]^=0xFFFFFFFF;
                }
                LogUtils.i(TAG, "mac地址最后一个字节是基数,mac地址数据已取反");
            }
            LogUtils.i(TAG, "参与运算的mac地址数据:"+ByteUtils.bytesToHexString(deviceMacAddressData));


            byte xData[]=new byte[deviceMacAddressData.length];
            for(int i=0;i<deviceMacAddressData.length;i++){
                // xData is MAC ^ time, byte by byte; for example 0xF4 ^ 0x17 gives 0xE3.
                xData[i]=(byte)(deviceMacAddressData[i]^systemTimeData[i]);
            }
            LogUtils.i(TAG, "mac地址与时间异或后的数据xData="+ByteUtils.bytesToHexString(xData));


            byte xOpenPwdData[]=new byte[openLockPassWordBytes.length];
            for(int i=0;i<openLockPassWordBytes.length;i++){
                // Password byte i is masked with xData[i]; for example 0xE3 ^ 0x31 gives 0xD2.
                xOpenPwdData[i]=(byte)(xData[i]^openLockPassWordBytes[i]);
            }


            // 数据区位置标志
            byte dataIndexFlag[]=new byte[1];

            // 20 minus the 7 framing bytes, the 1 flag byte and the 6 password bytes leaves 6
            // filler bytes, so the password can start at offset 0 to 6.
            int dataMaxIndex=20
                    -header.length
                    -version.length
                    -command.length
                    -lengthBytes.length
                    -crc.length
                    -dataIndexFlag.length
                    -xOpenPwdData.length;// 密码数据区最大位置

            Random rand = new Random();
            // nextInt(7) yields 0 to 6 here, so the cast to byte loses nothing.
            byte dataAreaIndex=(byte)rand.nextInt(dataMaxIndex+1);// 随机展开密码数据区位置   因为有限制0<=rand<dataMaxIndex+1  所以0<=rand<=dataMaxIndex

            // The random high nibble carries no position; it only varies the flag byte between
            // frames.
            byte dataAreaIndexHigh=(byte)rand.nextInt(16);// 0-15  随机数的高4比特位

            LogUtils.i(TAG, "数据区最大位置:"+dataMaxIndex);
            LogUtils.i(TAG, "数据区随机数开始位置(低字节)："+dataAreaIndex);
            LogUtils.i(TAG, "数据区随机数开始位置(高字节)："+dataAreaIndexHigh);

            // 数据区位置标志：低4比特位为开门密码的起始位置，高4比特位为随机数
            dataAreaIndex=(byte)(dataAreaIndex&0x0f);
            // The masks keep each value to 4 bits; since dataMaxIndex is 6, the low mask never
            // changes the position.
            dataAreaIndexHigh=(byte)(dataAreaIndexHigh&0x0f);
            dataAreaIndexHigh=(byte)((dataAreaIndexHigh<<4)&0xff);
            // Flag byte = high nibble | position. For example, random 0xA and position 4 give
            // 0xA4, and in every branch below the flag is the last of the 13 payload bytes.
            dataIndexFlag[0]=(byte)(dataAreaIndexHigh | dataAreaIndex);

            LogUtils.i(TAG, "数据区随机数开始位置字节："+ByteUtils.bytesToHexString(dataIndexFlag));

            // 这里直接生成有效数据个数的临时数组空间，把载荷数据直接放进去
            payload = new byte[20
                    -header.length
                    -version.length
                    -command.length
                    -lengthBytes.length
                    -crc.length
                            ];

            // 前面是0，逐个添加
            if(dataAreaIndex==0){
                // Position 0: the password, then all 6 filler bytes, then the flag.
                byte[]dataArea=new byte[dataMaxIndex];
                Random randx = new Random();
                randx.nextBytes(dataArea);
                System.arraycopy(xOpenPwdData, 0, payload, 0, xOpenPwdData.length);
                System.arraycopy(dataArea, 0, payload, xOpenPwdData.length, dataArea.length);
                System.arraycopy(dataIndexFlag, 0, payload, xOpenPwdData.length+dataArea.length, dataIndexFlag.length);

            }// 末尾是最大数值，逐个添加
            else if(dataAreaIndex==dataMaxIndex){
                // Position 6: 6 filler bytes, then the password, then the flag.
                byte[]dataArea=new byte[dataMaxIndex];
                Random randx = new Random();
                randx.nextBytes(dataArea);
                System.arraycopy(dataArea, 0, payload, 0, dataArea.length);
                System.arraycopy(xOpenPwdData, 0, payload, dataArea.length, xOpenPwdData.length);
                System.arraycopy(dataIndexFlag, 0, payload, dataArea.length+xOpenPwdData.length, dataIndexFlag.length);


            }else{ //中间位置，随机数分为前后两部分，开门密码放在两部分之间，最后是密码数据标志
                // Positions 1 to 5: the filler is split k bytes before and 6 - k after the
                // password. For example, k = 2 gives 2 filler, 6 password, 4 filler and the flag.
                // The two end branches produce the layout this one would give for k = 0 and k = 6.
                byte[]dataAreaPrefix=new byte[dataAreaIndex];
                byte[]dataAreaSuffix=new byte[dataMaxIndex-dataAreaPrefix.length];
                Random rand1 = new Random();
                rand1.nextBytes(dataAreaPrefix);
                Random rand2 = new Random();
                rand2.nextBytes(dataAreaSuffix);
                // 数据前置部分
                System.arraycopy(dataAreaPrefix, 0, payload, 0, dataAreaPrefix.length);
                // 开门密码
                System.arraycopy(xOpenPwdData, 0, payload, dataAreaPrefix.length, xOpenPwdData.length);
                // 数据后置部分
                System.arraycopy(dataAreaSuffix, 0, payload, dataAreaPrefix.length+xOpenPwdData.length, dataAreaSuffix.length);
                // 标志
                System.arraycopy(dataIndexFlag, 0, payload, dataAreaPrefix.length+dataAreaSuffix.length+xOpenPwdData.length, dataIndexFlag.length);
            }
        } else if ("com.velvatec.ble.BLE_CMDTYPE_UPDATEBLELOCKMANAGEPASSWORD".equals(commandType)) {
            // 0x31 manage password: copied unchanged; its length must be MANAGE_PASSWORD_LEN.
            command[0] = (byte) 0x31;

            if (params == null) {
                LogUtils.e(TAG, "cmd parse error");
                return false;
            }

            byte[] managePasswordData = params.getManagePwd();
            if (managePasswordData == null ||
                    managePasswordData.length != PacketSpec.MANAGE_PASSWORD_LEN) {
                return false;
            }
            payload = new byte[PacketSpec.MANAGE_PASSWORD_LEN];
            System.arraycopy(managePasswordData, 0, payload, 0, managePasswordData.length);
        } else if ("com.velvatec.ble.BLE_CMDTYPE_REGISTERBLELOCKDEVICE".equals(commandType)) {
            // 0x34 registration sends only the command byte.
            command[0] = (byte) 0x34;
        } else if ("com.velvatec.ble.BLE_CMDTYPE_CLEARBLELOCKMOBILEACCOUNT".equals(commandType)) {
            // 0x35 clears accounts with a fixed 4-byte payload and does not read params.
            command[0] = (byte) 0x35;

            payload = new byte[]{(byte) 0x25, (byte) 0x87, (byte) 0x45, (byte) 0x10};
        } else if ("com.velvatec.ble.BLE_CMDTYPE_CHECKBLELOCKMANAGEPASSWORD".equals(commandType)) {
            // 0x36 checks the manage password with the same payload rules as 0x31.
            command[0] = (byte) 0x36;

            if (params == null) {
                LogUtils.e(TAG, "cmd parse error");
                return false;
            }

            byte[] managePasswordData = params.getManagePwd();
            if (managePasswordData == null ||
                    managePasswordData.length != PacketSpec.MANAGE_PASSWORD_LEN) {
                return false;
            }
            payload = new byte[PacketSpec.MANAGE_PASSWORD_LEN];
            System.arraycopy(managePasswordData, 0, payload, 0, managePasswordData.length);

        } else if ("com.velvatec.ble.BLE_CMDTYPE_GETBLELOCKSOFTWAREVERSION".equals(commandType)) {
            // 0x37 sends only the command byte.
            command[0] = (byte) 0x37;
        } else if ("com.velvatec.ble.BLE_CMDTYPE_CONFIGBLELOCKALARMPWD".equals(commandType)) {
            // 0x38 alarm password: copied unchanged; its length must be ALARM_PASSWORD_LEN.
            command[0] = (byte) 0x38;

            if (params == null) {
                LogUtils.e(TAG, "cmd parse error");
                return false;
            }
            byte[] alarmPasswordData = params.getAlarmPwd();
            if (alarmPasswordData.length != PacketSpec.ALARM_PASSWORD_LEN) {
                return false;
            }
            payload = new byte[PacketSpec.ALARM_PASSWORD_LEN];
            System.arraycopy(alarmPasswordData, 0, payload, 0, alarmPasswordData.length);
        } else if ("com.velvatec.ble.BLE_CMDTYPE_OPENBLELOCKENHANCE".equals(commandType)) {
            // Enhanced open 0x39: the channel key, account and random bytes from LockCrypto must
            // together fill exactly INFO_LEN bytes. That buffer is then masked in 8-byte blocks
            // with the 8-byte communication key.
            command[0] = (byte) 0x39;

            if (params == null) {
                LogUtils.e(TAG, "cmd parse error");
                return false;
            }
            byte[] keyData = LockCrypto.encryptKey(params.getChannelPwd());
            byte[] accountData = LockCrypto.encryptAccount(params.getMobileAccount());
            byte[] randomKey = LockCrypto.randomBytes();
            byte[] commKeyData = params.getSecretKey();//通讯秘钥

            if (params == null || keyData == null || accountData == null || randomKey == null ||
                    keyData.length == 0 || accountData.length == 0 || randomKey.length == 0 || commKeyData == null || commKeyData.length == 0) {
                return false;
            }
            // The sum check guarantees that the three copies below fill payload with no gap and no
            // overflow.
            if (PacketSpec.INFO_LEN != keyData.length + accountData.length + randomKey.length) {
                return false;
            }

            if (PacketSpec.INFO_LEN_8BYTE != commKeyData.length) {
                return false;
            }

            payload = new byte[PacketSpec.INFO_LEN];

            System.arraycopy(keyData, 0, payload, 0, keyData.length);
            System.arraycopy(accountData, 0, payload, keyData.length, accountData.length);
            System.arraycopy(randomKey, 0, payload, keyData.length + accountData.length, randomKey.length);


            // The split loop overwrites these rows with slices of payload: row i / 8 takes payload
            // bytes i to i + 7, so offsets 0, 8 and 16 fill rows 0, 1 and 2.
            byte[][] dataArea = new byte[3][8];

            //分割数组
            for (int i = 0; i < payload.length; i = i + 8) {
                dataArea[i / 8] = ByteUtils.getSubbytes(payload, i, 8);
            }

            for (int i = 0; i < dataArea.length; i++) {
                for (int j = 0; j < dataArea[i].length; j++) {
                    // Every block is XORed with the same key, byte j with key byte j; for example,
                    // payload byte 9 is masked with key byte 1.
                    dataArea[i][j] = (byte) (dataArea[i][j] ^ commKeyData[j]);
                }
            }

            LogUtils.i(TAG, "0x39,加密后，dataArea=" +
                    ByteUtils.bytesToHexString(dataArea[0]) + " " +
                    ByteUtils.bytesToHexString(dataArea[1]) + " " +
                    ByteUtils.bytesToHexString(dataArea[2]));

            // A fresh INFO_LEN array receives the three masked blocks back in their original
            // order.
            payload = new byte[PacketSpec.INFO_LEN];
            System.arraycopy(dataArea[0], 0, payload, 0, dataArea[0].length);
            System.arraycopy(dataArea[1], 0, payload, dataArea[0].length, dataArea[1].length);
            System.arraycopy(dataArea[2], 0, payload, dataArea[0].length + dataArea[1].length, dataArea[2].length);

        } else if ("com.velvatec.ble.BLE_CMDTYPE_GETBLELOCKSECRETKEY".equals(commandType)) {
            // 0x3A, 0x3E, 0x3F and 0x40 send only the command byte; some of these types are
            // matched ignoring case.
            command[0] = (byte) 0x3A;
        } else if ("com.velvatec.ble.BLE_CMDTYPE_REGISTERSMARTKEYGETSECRETKEY".equals(commandType)) {
            command[0] = (byte) 0x3E;
        } else if ("com.velvatec.ble.BLE_CMDTYPE_GENERATETEMPSECRETKEY".equalsIgnoreCase(commandType)) {
            command[0] = (byte) 0x3F;
        } else if ("com.velvatec.ble.BLE_CMDTYPE_WIFISTATUSCHECK".equalsIgnoreCase(commandType)) {
            command[0] = (byte) 0x40;
        } else if ("com.velvatec.ble.BLE_CMDTYPE_WIFISTATUSTOGGLE".equalsIgnoreCase(commandType)) {
            // 0x41 Wi-Fi toggle sends one byte: 0x00 when isEnableWifi() is true and 0x11 when it
            // is false.
            command[0] = (byte) 0x41;

            if (params == null) {
                LogUtils.e(TAG, "cmd parse error");
                return false;
            }
            payload = new byte[1];
            if (params.isEnableWifi()) {
                payload[0] = (byte) 0x00;
            } else {
                payload[0] = (byte) 0x11;
            }
        } else if ("com.velvatec.ble.BLE_CMDTYPE_ADDBLELOCKFINGER_BETTER".equalsIgnoreCase(commandType)) {
            // 0x53, 0x54 and 0x57 send only the command byte.
            command[0] = (byte) 0x53;


        } else if ("com.velvatec.ble.BLE_CMDTYPE_ADDBLELOCKFINGER_CONFIRM".equalsIgnoreCase(commandType)) {
            command[0] = (byte) 0x54;

        } else if ("com.velvatec.ble.BLE_CMDTYPE_SYNCLOCKWILKFINGERLIST".equalsIgnoreCase(commandType)) {
            command[0] = (byte) 0x57;

        } else if ("com.velvatec.ble.BLE_CMDTYPE_LOCKWILKFINGERDELETE".equalsIgnoreCase(commandType)) {
            // 0x58: the full wild fingerprint ID must be WILDFINGERID_DELETE_LEN bytes, and only
            // its two bytes at offsets 2 and 3 are sent.
            command[0] = (byte) 0x58;
            if ((params == null)) {
                return false;
            }
            byte[] wildFingerID = params.getFingerPageId();
            if ((wildFingerID == null) || (wildFingerID.length != PacketSpec.WILDFINGERID_DELETE_LEN)) {
                LogUtils.e(TAG, "0x58, 指纹ID校验失败");
                return false;
            }
            byte[] id = ByteUtils.getSubbytes(wildFingerID, 2, 2);
            if ((id == null) || (id.length != 2)) {
                LogUtils.e(TAG, "0x58, 野指纹ID截取失败");
                return false;
            }
            LogUtils.i(TAG, "0x58，野指纹完整id=" + ByteUtils.bytesToHexString(wildFingerID)
                    + "\n计算的起始id=" + ByteUtils.bytesToHexString(id));
            payload = new byte[id.length];
            System.arraycopy(id, 0, payload, 0, id.length);
        } else if ("com.velvatec.ble.BLE_CMDTYPE_LOCKWILKFINGERATTRIBUTEMODIFY".equalsIgnoreCase(commandType)) {
            // 0x59 extracts the same 2-byte ID as 0x58, then appends the warning flag, time switch
            // and time interval. Unlike 0x2B, the buffer is sized from the actual flag and switch
            // lengths.
            command[0] = (byte) 0x59;
            if ((params == null)) {
                LogUtils.e(TAG, "0X58, 参数对象为空");
                return false;
            }
            byte[] wildFingerID = params.getFingerPageId();
            byte[] warningFlag = params.getLoveAlarmFlag();
            byte[] timeSwitch = params.getTimeStatus();
            byte[] timeInterval = params.getTimeRange();
            if ((wildFingerID == null) || (wildFingerID.length != PacketSpec.WILDFINGERID_DELETE_LEN)) {
                LogUtils.e(TAG, "0x59, 指纹ID校验失败");
                return false;
            }
            byte[] id = ByteUtils.getSubbytes(wildFingerID, 2, 2);
            if ((id == null) || (id.length != 2)) {
                LogUtils.e(TAG, "0x59, 野指纹ID截取失败");
                return false;
            }
            LogUtils.i(TAG, "0x59，野指纹完整id=" + ByteUtils.bytesToHexString(wildFingerID)
                    + "\n计算的起始id=" + ByteUtils.bytesToHexString(id));
            if (!LockCrypto.isWarningFlagValid(warningFlag)) {
                LogUtils.e(TAG, "0x59, 亲情报警标志校验失败");
                return false;
            }
            if (!LockCrypto.isTimeSwitchValid(timeSwitch)) {
                LogUtils.e(TAG, "0x59, 时效开关标志校验失败");
                return false;
            }
            if ((timeInterval == null) || (timeInterval.length != PacketSpec.TIME_INTERVAL_LEN)) {
                LogUtils.e(TAG, "0x59, 时效范围校验失败");
                return false;
            }

            payload = new byte[id.length + warningFlag.length + timeSwitch.length + timeInterval.length];
            System.arraycopy(id, 0, payload, 0, id.length);
            System.arraycopy(warningFlag, 0, payload, id.length, warningFlag.length);
            System.arraycopy(timeSwitch, 0, payload, id.length + warningFlag.length, timeSwitch.length);
            System.arraycopy(timeInterval, 0, payload, id.length + warningFlag.length + timeSwitch.length, timeInterval.length);
        } else if ("com.velvatec.ble.BLE_CMDTYPE_GETLOCKSEID".equalsIgnoreCase(commandType)) {
            // 0x60 and 0x61 send only the command byte.
            command[0] = (byte) 0x60;

        } else if ("com.velvatec.ble.BLE_CMDTYPE_GETLOCKCHALLENGE".equalsIgnoreCase(commandType)) {
            command[0] = (byte) 0x61;

        } else if ("com.velvatec.ble.BLE_CMDTYPE_VERIFYCHALLENGEMAC".equalsIgnoreCase(commandType)) {
            // 0x62 sends the verification MAC unchanged; it must be exactly Lengths.macLen bytes.
            command[0] = (byte) 0x62;

            if (params == null) {
                LogUtils.e(TAG, "0X62, 参数对象为空");
                return false;
            }

            if (params.getVerifyMac() == null || params.getVerifyMac().length != PacketSpec.Lengths.macLen) {
                LogUtils.e(TAG, "0X62, 加密芯片mac地址验证失败");
                return false;
            }

            payload = new byte[PacketSpec.Lengths.macLen];//加密芯片验证mac地址的长度是8字节，挑战码
            System.arraycopy(params.getVerifyMac(), 0, payload, 0, params.getVerifyMac().length);

        } else if ("com.velvatec.ble.BLE_CMDTYPE_DISCONNECTBLEDEVICE".equals(commandType)) {
            // 0xF0 and 0xF4 send only the command byte.
            command[0] = (byte) 0xF0;

        } else if ("com.velvatec.ble.BLE_CMDTYPE_UPDATEBLEDEVICEPROGRAMMINGMODEL".equals(commandType)) {
            command[0] = (byte) 0xF4;

        } else if ("com.velvatec.ble.BLE_CMDTYPE_CONFIGBLELOCKWIFIPARAMS".equals(commandType)) {
            // 0xF5 sends the SSID followed by the password; both must arrive at exactly SSID_LEN
            // and WIFI_PWD_LEN, because nothing is padded here.
            command[0] = (byte) 0xF5;

            if ((params == null)) {
                LogUtils.e(TAG, "cmd parse error");
                return false;
            }
            byte[] ssid = params.getWifiSsid();
            byte[] pwd = params.getWifiPassword();

            if (ssid.length != PacketSpec.SSID_LEN) {
                return false;
            }

            if (pwd.length != PacketSpec.WIFI_PWD_LEN) {
                return false;
            }

            payload = new byte[PacketSpec.SSID_LEN + PacketSpec.WIFI_PWD_LEN];
            System.arraycopy(ssid, 0, payload, 0, ssid.length);
            System.arraycopy(pwd, 0, payload, ssid.length, pwd.length);
        } else if ("com.velvatec.ble.BLE_CMDTYPE_CONFIG_WIFI_PUSH_DOMAIN".equalsIgnoreCase(commandType)) {
            // 0xF7 builds a 32-byte payload: the domain in a 30-byte zero-padded field, then the
            // port as 2 bytes from ByteUtils.shortToBytes.
            command[0]=(byte) 0xF7;

            if(params==null){
                LogUtils.e(TAG, "0xF7,参数对象为空");
                return false;
            }

            String domain=params.getPushDomain();
            short port=params.getPushPort();

            if(StringUtils.isEmpty(domain)){
                LogUtils.e(TAG, "0xF7,推送域名不能为空");
                return false;
            }
            // The length is counted in bytes of the platform default charset, not in characters,
            // so a name with multibyte characters reaches the 30 limit sooner.
            if(domain.getBytes().length>30){
                LogUtils.e(TAG, "推送域名太长，不能超过30位，当前已经"+domain.getBytes().length+"位");
                return false;
            }

            // A zero or negative port falls back to 80.
            if(port<=0){
                port=80;
            }

            payload=new byte[32];

            byte []tempDomain=new byte[30];
            byte []domainArray=domain.getBytes();
            // For example, an 11-byte domain fills bytes 0 to 10 and leaves bytes 11 to 29 zero.
            System.arraycopy(domainArray, 0, tempDomain, 0, domainArray.length);

            byte []portArray=ByteUtils.shortToBytes(port);

            System.arraycopy(tempDomain, 0, payload, 0, tempDomain.length);
            System.arraycopy(portArray, 0, payload, tempDomain.length, portArray.length);


        } else if ("com.velvatec.ble.BLE_CMDTYPE_OPENLOGUPLOADTOGGLE".equals(commandType)) {
            // 0xF9 log upload toggle: copied unchanged; it must be exactly LOG_UPLOAD_LEN bytes.
            command[0] = (byte) 0xF9;

            if ((params == null)) {
                LogUtils.e(TAG, "cmd parse error");
                return false;
            }
            byte[] flag = params.getOpenLogToggle();

            if (flag.length != PacketSpec.LOG_UPLOAD_LEN) {
                return false;
            }

            payload = new byte[PacketSpec.LOG_UPLOAD_LEN];
            System.arraycopy(flag, 0, payload, 0, flag.length);
        } else {
            // Unknown or null type: no frame is built, and packet keeps whatever it held before.
            return false;
        }
        // Only framing is guarded; an exception here is printed and turned into false.
        try {
            if (payload == null) {

                // A frame with no payload is 7 bytes: FE 01, the command byte, 00 00, then 2
                // checksum bytes.
                lengthBytes = new byte[]{0x00, 0x00};
                packet = new byte[header.length + version.length + command.length +
                        lengthBytes.length +
                        crc.length];
                System.arraycopy(header, 0, packet, 0, header.length);
                System.arraycopy(version, 0, packet, header.length, version.length);
                System.arraycopy(command, 0, packet, header.length + version.length, command.length);
                System.arraycopy(lengthBytes, 0, packet, header.length + version.length + command.length, lengthBytes.length);
                // The checksum is computed over the whole array while its last two bytes are still
                // zero, then written into those two bytes.
                byte[] crcData = Checksum.compute(packet);
                System.arraycopy(crcData, 0, packet, header.length + version.length + command.length +
                        lengthBytes.length, crcData.length);

            } else {
                // The length is written high byte first: a 13-byte payload gives 00 0D, and 300
                // gives 01 2C.
                lengthBytes[0] = (byte) (payload.length >> 8);
                lengthBytes[1] = (byte) (payload.length);
                // Total size is 7 + payload length; for example, 20 for the 13-byte full 0x30
                // payload.
                packet = new byte[header.length + version.length + command.length +
                        lengthBytes.length + payload.length + crc.length];
                System.arraycopy(header, 0, packet, 0, header.length);
                System.arraycopy(version, 0, packet, header.length, version.length);
                System.arraycopy(command, 0, packet, header.length + version.length, command.length);
                System.arraycopy(lengthBytes, 0, packet, header.length + version.length + command.length, lengthBytes.length);
                System.arraycopy(payload, 0, packet, header.length + version.length + command.length + lengthBytes.length, payload.length);

                // As in the no-payload case, the checksum covers the zeroed trailing slot, and the
                // result is copied into that slot.
                byte[] crcData = Checksum.compute(packet);
                System.arraycopy(crcData, 0, packet, header.length + version.length + command.length +
                        lengthBytes.length + payload.length, crcData.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Logs the command byte and total frame length before reporting success.
        LogUtils.e(TAG,
                "智能门锁封装待发送的数据包\n命令字=" +
                        ByteUtils.bytesToHexString(command) +
                        "\n待发送的数据长度=" +
                        packet.length
        );
        return true;
    }

}
