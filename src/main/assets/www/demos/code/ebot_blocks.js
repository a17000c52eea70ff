/**
 * The Ebot blocks: their definitions, their JavaScript (run by MainActivity's Rhino, where the
 * activity is the global Ebot) and their MicroPython for the EBOTX board. The page loads this file
 * after Blockly; the Node test loads it with require().
 */
(function (root, factory) {
    if (typeof module === 'object' && module.exports) {
        module.exports = factory(require('blockly'), require('blockly/javascript'), require('blockly/python'));
    } else {
        root.EbotBlocks = factory(root.Blockly, root.javascript, root.python);
    }
}(this, function (Blockly, javascript, python) {
    // A file name field: a tap asks MainActivity's picker through prompt('imgbrowse' | 'audbrowse' |
    // 'videobrowse') and keeps the URI it answers.
    class FieldMedia extends Blockly.FieldTextInput {
        constructor(value, kind) {
            super(value);
            this.kind = kind;
        }

        static fromJson(options) {
            return new FieldMedia(options.text, options.kind);
        }

        showEditor_() {
            var uri = prompt(this.kind);
            if (uri !== null) {
                this.setValue(uri);
            }
        }
    }
    Blockly.fieldRegistry.register('field_media', FieldMedia);

    function value(name, check) {
        return {type: 'input_value', name: name, check: check};
    }

    function dropdown(name, options) {
        return {type: 'field_dropdown', name: name, options: options.map(function (o) {
            return typeof o === 'string' ? [o, o] : o;
        })};
    }

    function media(kind) {
        return {type: 'field_media', name: 'FILE', text: '', kind: kind};
    }

    var AXES = ['X', 'Y', 'Z'];
    var blocks = [
        {type: 'ebot_write', message0: 'send command %1', args0: [value('CMD', 'String')]},
        {type: 'ebot_read', message0: 'read %1 pin %2', output: 'Number',
            args0: [dropdown('MODE', [['analog', 'ar'], ['digital', 'dr']]), {type: 'field_number', name: 'PIN', value: 19, min: 0}]},
        {type: 'ebot_delay', message0: 'wait %1 ms', args0: [value('MS', 'Number')]},
        {type: 'ebot_map', message0: 'map %1 from %2 - %3 to %4 - %5', output: 'Number', inputsInline: true,
            args0: [value('X', 'Number'), value('IN_MIN', 'Number'), value('IN_MAX', 'Number'), value('OUT_MIN', 'Number'), value('OUT_MAX', 'Number')]},
        {type: 'ebot_constrain', message0: 'constrain %1 between %2 and %3', output: 'Number', inputsInline: true,
            args0: [value('X', 'Number'), value('LOW', 'Number'), value('HIGH', 'Number')]},
        {type: 'ebot_log', message0: 'log %1', args0: [value('VALUE')]},
        {type: 'ebot_remote_read', message0: 'remote key', output: 'String'},
        {type: 'ebot_remote_reset', message0: 'reset remote key'},
        {type: 'ebot_accelerometer', message0: 'accelerometer %1', output: 'Number', args0: [dropdown('AXIS', AXES)]},
        {type: 'ebot_gyro', message0: 'gyroscope %1', output: 'Number', args0: [dropdown('AXIS', AXES)]},
        {type: 'ebot_time', message0: 'time %1', output: 'Number',
            args0: [dropdown('MODE', ['year', 'month', 'day', 'hour', 'minute', 'second'])]},
        {type: 'ebot_show_image', message0: 'show image %1', args0: [media('imgbrowse')]},
        {type: 'ebot_close_image', message0: 'close image'},
        {type: 'ebot_play_audio', message0: 'play audio %1', args0: [media('audbrowse')]},
        {type: 'ebot_stop_audio', message0: 'stop audio'},
        {type: 'ebot_play_video', message0: 'play video %1', args0: [media('videobrowse')]},
        {type: 'ebot_stop_video', message0: 'stop video'}
    ];
    blocks.forEach(function (b) {
        b.colour = b.type.match(/image|audio|video|accel|gyro|time|remote/) ? 290 : 20;
        if (!b.output) {
            b.previousStatement = null;
            b.nextStatement = null;
        }
    });
    Blockly.common.defineBlocksWithJsonArray(blocks);

    // Each block is one call of the Ebot method named here; v(name, default) is a value input's
    // code, f(name) a field's value as a string literal.
    var calls = {
        ebot_write: function (v) { return ['WriteEbot', v('CMD', "''")]; },
        ebot_read: function (v, f, b) { return ['ReadEbot', f(b.getFieldValue('MODE') + ' ' + b.getFieldValue('PIN'))]; },
        ebot_delay: function (v) { return ['DelayEbot', v('MS', '0')]; },
        ebot_map: function (v) { return ['Map', v('X', '0'), v('IN_MIN', '0'), v('IN_MAX', '1023'), v('OUT_MIN', '0'), v('OUT_MAX', '255')]; },
        ebot_constrain: function (v) { return ['Constrain', v('X', '0'), v('LOW', '0'), v('HIGH', '255')]; },
        ebot_log: function (v) { return ['SrReadEbot', v('VALUE', "''")]; },
        ebot_remote_read: function () { return ['RemoteReadEbot']; },
        ebot_remote_reset: function () { return ['RemoteReset']; },
        ebot_accelerometer: function (v, f, b) { return ['AccelerometerReadEbot', f(b.getFieldValue('AXIS'))]; },
        ebot_gyro: function (v, f, b) { return ['GyroReadEbot', f(b.getFieldValue('AXIS'))]; },
        ebot_time: function (v, f, b) { return ['TimeReadEbot', f(b.getFieldValue('MODE'))]; },
        ebot_show_image: function (v, f, b) { return ['ShowImage', f(b.getFieldValue('FILE'))]; },
        ebot_close_image: function () { return ['CloseImage']; },
        ebot_play_audio: function (v, f, b) { return ['PlayAudio', f(b.getFieldValue('FILE'))]; },
        ebot_stop_audio: function () { return ['StopAudio']; },
        ebot_play_video: function (v, f, b) { return ['PlayVideo', f(b.getFieldValue('FILE'))]; },
        ebot_stop_video: function () { return ['StopVideo']; }
    };

    function define(generator, Order, prefix, end) {
        Object.keys(calls).forEach(function (type) {
            generator.forBlock[type] = function (block, gen) {
                var c = calls[type](function (name, dflt) {
                    return gen.valueToCode(block, name, Order.NONE) || dflt;
                }, function (text) {
                    return gen.quote_(String(text));
                }, block);
                var code = prefix + c[0] + '(' + c.slice(1).join(', ') + ')';
                return block.outputConnection ? [code, Order.FUNCTION_CALL] : code + end + '\n';
            };
        });
    }

    var js = javascript.javascriptGenerator;
    define(js, javascript.Order, 'Ebot.', ';');
    // Stop (eRunning() false) also ends the user's own loops.
    js.INFINITE_LOOP_TRAP = 'if(!Ebot.eRunning()) break;\n';
    // The program repeats the blocks while it runs; an empty workspace gives the idle loop that
    // RunEbot refuses as "no logic".
    js.finish = function (code) {
        return Object.getPrototypeOf(this).finish.call(this,
            'while(Ebot.eRunning())\n{\nEbot.DelayEbot(50);\n' + code + '\n}\n');
    };

    var py = python.pythonGenerator;
    define(py, python.Order, 'ebot.', '');
    py.finish = function (code) {
        this.definitions_['import_ebot'] = 'import ebot';
        return Object.getPrototypeOf(this).finish.call(this,
            'while ebot.eRunning():\n' + this.INDENT + 'ebot.DelayEbot(50)\n' + this.prefixLines(code, this.INDENT));
    };

    return {
        javascript: function (workspace) {
            return js.workspaceToCode(workspace);
        },
        python: function (workspace) {
            return py.workspaceToCode(workspace);
        }
    };
}));
