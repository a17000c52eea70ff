/**
 * The block editor page. MainActivity calls Code.changeLanguage, selectBoard, openWebRep,
 * generateCpp, workSpaceClear and replaceBlocksfromXml; the page calls MainActivity through
 * EbotAndroid.
 */
var Code = {
    lang: null,
    board: 'EBOT8',
    workspace: null,

    toolbox: {
        kind: 'categoryToolbox',
        contents: [
            {kind: 'category', name: 'Logic', colour: 210, contents: ['controls_if', 'logic_compare', 'logic_operation',
                'logic_negate', 'logic_boolean'].map(block)},
            {kind: 'category', name: 'Loops', colour: 120, contents: [block('controls_repeat_ext', {TIMES: 10}),
                block('controls_whileUntil'), block('controls_for', {FROM: 1, TO: 10, BY: 1}), block('controls_flow_statements')]},
            {kind: 'category', name: 'Math', colour: 230, contents: [block('math_number'), block('math_arithmetic', {A: 1, B: 1}),
                block('math_single', {NUM: 9}), block('math_round', {NUM: 3.1}), block('math_modulo', {DIVIDEND: 64, DIVISOR: 10}),
                block('math_random_int', {FROM: 1, TO: 100})]},
            {kind: 'category', name: 'Text', colour: 160, contents: [block('text'), block('text_join'), block('text_length', {VALUE: 'abc'})]},
            {kind: 'category', name: 'Variables', colour: 330, custom: 'VARIABLE'},
            {kind: 'category', name: 'Ebot', colour: 20, contents: [block('ebot_write', {CMD: 'dw 13 1'}), block('ebot_read'),
                block('ebot_delay', {MS: 1000}), block('ebot_map', {X: 512, IN_MIN: 0, IN_MAX: 1023, OUT_MIN: 0, OUT_MAX: 255}),
                block('ebot_constrain', {X: 300, LOW: 0, HIGH: 255}), block('ebot_log', {VALUE: 'hello'})]},
            {kind: 'category', name: 'Phone', colour: 290, contents: ['ebot_remote_read', 'ebot_remote_reset', 'ebot_accelerometer',
                'ebot_gyro', 'ebot_time', 'ebot_show_image', 'ebot_close_image', 'ebot_play_audio', 'ebot_stop_audio',
                'ebot_play_video', 'ebot_stop_video'].map(block)}
        ]
    },

    // Loads Blockly's messages for 'en' or 'ar' and rebuilds the workspace in them.
    changeLanguage: function (lang) {
        lang = lang === 'ar' ? 'ar' : 'en';
        if (lang === Code.lang) {
            return;
        }
        var script = document.createElement('script');
        script.src = '../../blockly/msg/' + lang + '.js';
        script.onload = function () {
            Code.lang = lang;
            Code.inject();
        };
        document.head.appendChild(script);
    },

    inject: function () {
        var xml = Code.workspace ? Blockly.Xml.workspaceToDom(Code.workspace) : null;
        if (Code.workspace) {
            Code.workspace.dispose();
        }
        document.getElementById('lang').textContent = Code.lang === 'ar' ? 'English' : 'عربي';
        Code.workspace = Blockly.inject('blocklyDiv', {
            toolbox: Code.toolbox,
            media: '../../blockly/media/',
            rtl: Code.lang === 'ar',
            trashcan: true,
            zoom: {controls: true, wheel: true}
        });
        if (xml) {
            Blockly.Xml.domToWorkspace(xml, Code.workspace);
        }
    },

    selectBoard: function (board) {
        Code.board = board;
        document.getElementById('board').textContent = board;
    },

    // The JavaScript program for MainActivity's RunEbot.
    generateCpp: function () {
        return EbotBlocks.javascript(Code.workspace);
    },

    // EBOTX: the MicroPython program goes to WebReplActivity, which uploads it to the board at ip.
    openWebRep: function (ip) {
        EbotAndroid.PrevIp(ip);
        EbotAndroid.RunEbotX(EbotBlocks.python(Code.workspace));
    },

    workSpaceClear: function () {
        Code.workspace.clear();
    },

    // The project as saved: {"board": ..., "xml": ...}; empty when there are no blocks.
    project: function () {
        if (Code.workspace.getAllBlocks(false).length === 0) {
            return '';
        }
        return JSON.stringify({board: Code.board, xml: Blockly.Xml.domToText(Blockly.Xml.workspaceToDom(Code.workspace))});
    },

    replaceBlocksfromXml: function (obj) {
        if (obj.board) {
            Code.selectBoard(obj.board);
            EbotAndroid.BoardChange(obj.board);
        }
        Code.workspace.clear();
        if (obj.xml) {
            Blockly.Xml.domToWorkspace(Blockly.utils.xml.textToDom(obj.xml), Code.workspace);
        }
    },

    run: function () {
        if (Code.board === 'EBOTX') {
            EbotAndroid.RunEbotX(EbotBlocks.python(Code.workspace));
        } else {
            EbotAndroid.RunEbot(Code.generateCpp());
        }
    },

    switchLanguage: function () {
        var lang = Code.lang === 'ar' ? 'en' : 'ar';
        EbotAndroid.LangChange(lang);
        Code.changeLanguage(lang);
    }
};

// A toolbox block; inputs maps an input name to the value of its shadow (number or text).
function block(type, inputs) {
    var item = {kind: 'block', type: type};
    if (inputs) {
        item.inputs = {};
        Object.keys(inputs).forEach(function (name) {
            var v = inputs[name];
            item.inputs[name] = {shadow: typeof v === 'number' ?
                {type: 'math_number', fields: {NUM: v}} : {type: 'text', fields: {TEXT: v}}};
        });
    }
    return item;
}
